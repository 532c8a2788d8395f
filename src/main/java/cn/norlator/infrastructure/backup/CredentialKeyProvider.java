/*
 * Keeps a single 32-byte AES key as Base64 text in the system credential store under one target,
 * creating it on first use or reading it back. Every method that loads or creates a key checks the
 * store's health first, and problems surface as BackupValidationException.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class CredentialKeyProvider {
    private final SecretStore secrets;
    private final SecretTarget target;
    private final SecureRandom random;

    CredentialKeyProvider(SecretStore secrets, SecretTarget target, SecureRandom random) {
        this.secrets = secrets;
        this.target = target;
        this.random = random;
    }

    SecretKey loadOrCreate() {
        if (!secrets.health().available()) {
            throw new BackupValidationException("system credential store is unavailable");
        }
        Optional<SecretValue> existing = secrets.read(target);
        if (existing.isPresent()) {
            try (SecretValue value = existing.orElseThrow()) {
                return decode(value);
            }
        }
        // No key is stored yet: 32 random bytes are generated and persisted before being returned,
        // so the next load decodes the same key.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        char[] encoded = Base64.getEncoder().encodeToString(bytes).toCharArray();
        try (SecretValue value = new SecretValue(encoded)) {
            secrets.write(target, value);
        } finally {
            Arrays.fill(encoded, '\0');
        }
        // SecretKeySpec keeps its own copy of the bytes, so wiping the local array afterwards
        // leaves the returned key intact.
        try {
            return new SecretKeySpec(bytes, "AES");
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    SecretKey loadExisting() {
        if (!secrets.health().available()) {
            throw new BackupValidationException("system credential store is unavailable");
        }
        try (SecretValue value = secrets.read(target)
                .orElseThrow(() -> new BackupValidationException("backup key is unavailable"))) {
            return decode(value);
        }
    }

    byte[] exportExisting() {
        // Returns the raw 32 key bytes; fails like loadExisting when nothing is stored.
        return loadExisting().getEncoded().clone();
    }

    /**
     * Overwrites the stored key; data encrypted under the previous key no longer authenticates
     * with the new one.
     */
    void replace(byte[] keyBytes) {
        if (keyBytes == null || keyBytes.length != 32) {
            throw new BackupValidationException("recovery key has an invalid length");
        }
        char[] encoded = Base64.getEncoder().encodeToString(keyBytes).toCharArray();
        try (SecretValue value = new SecretValue(encoded)) {
            secrets.write(target, value);
        } finally {
            Arrays.fill(encoded, '\0');
        }
    }

    /**
     * A stored value that is not valid Base64 raises IllegalArgumentException and is rewrapped, a
     * value that decodes to other than 32 bytes is rejected, and the character copy and decoded
     * bytes are wiped whatever happens.
     */
    private static SecretKey decode(SecretValue value) {
        char[] characters = value.copy();
        byte[] decoded = null;
        try {
            decoded = Base64.getDecoder().decode(new String(characters));
            if (decoded.length != 32) {
                throw new BackupValidationException("stored backup key has an invalid length");
            }
            return new SecretKeySpec(decoded, "AES");
        } catch (IllegalArgumentException invalid) {
            throw new BackupValidationException("stored backup key is invalid", invalid);
        } finally {
            Arrays.fill(characters, '\0');
            if (decoded != null) {
                Arrays.fill(decoded, (byte) 0);
            }
        }
    }
}
