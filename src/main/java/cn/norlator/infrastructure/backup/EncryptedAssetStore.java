/*
 * Encrypts individual asset files with AES-GCM under a root directory and decrypts them back as
 * streams, byte arrays or plain copies. Each file is a 4-byte marker, a fresh 12-byte nonce and
 * the ciphertext with its 128-bit tag, with the key target's name bound in as associated data.
 * Writing takes the key through loadOrCreate and reading through loadExisting; the constructor
 * calls loadOrCreate once, so an unavailable credential store fails at construction. Relative
 * names are resolved through SecureProductPath over the given root.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.SecureProductPath;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedAssetStore {
    private static final byte[] MAGIC = {'A', 'A', 'E', '2'};
    private static final int NONCE_BYTES = 12;

    private final SecureProductPath paths;
    private final CredentialKeyProvider keys;
    private final SecretTarget keyTarget;
    private final SecureRandom random;

    public EncryptedAssetStore(Path encryptedAssetRoot, SecretStore secrets, SecretTarget keyTarget, SecureRandom random)
            throws Exception {
        this.paths = new SecureProductPath(encryptedAssetRoot);
        this.keys = new CredentialKeyProvider(secrets, keyTarget, random);
        this.keyTarget = keyTarget;
        this.random = random;
        keys.loadOrCreate();
    }

    public Path encryptCopy(Path source, String relativeEncryptedTarget) throws Exception {
        try (InputStream input = Files.newInputStream(source)) {
            return encryptStream(input, relativeEncryptedTarget);
        }
    }

    public Path encryptStream(InputStream source, String relativeEncryptedTarget) throws Exception {
        Path target = paths.resolve(relativeEncryptedTarget);
        if (Files.exists(target)) {
            throw new BackupValidationException("encrypted asset target already exists");
        }
        Files.createDirectories(target.getParent());
        // The partial file sits beside the target in the same directory, so the final move can be
        // a rename rather than a copy.
        Path temporary = target.resolveSibling(target.getFileName() + ".partial");
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.loadOrCreate(), new GCMParameterSpec(128, nonce));
        // The associated data is the key target name, not the path, so a file renamed by move
        // still decrypts, while one written under a different target name fails the tag check.
        cipher.updateAAD(keyTarget.targetName().getBytes(StandardCharsets.UTF_8));
        try {
            try (OutputStream raw = Files.newOutputStream(temporary);
                 CipherOutputStream encrypted = new CipherOutputStream(raw, cipher)) {
                // The marker and nonce go to the raw stream and stay unencrypted; closing the
                // cipher stream finishes the cipher and appends the tag.
                raw.write(MAGIC);
                raw.write(nonce);
                source.transferTo(encrypted);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException atomicFailure) {
                Files.move(temporary, target);
            }
        } catch (Exception failure) {
            Files.deleteIfExists(temporary);
            throw failure;
        }
        return target;
    }

    /**
     * Renames an encrypted file within the root without re-encrypting it, refusing an occupied
     * target.
     */
    public Path move(String relativeSource, String relativeTarget) throws Exception {
        Path source = paths.resolve(relativeSource);
        Path target = paths.resolve(relativeTarget);
        if (Files.exists(target)) {
            throw new BackupValidationException("encrypted asset target already exists");
        }
        Files.createDirectories(target.getParent());
        try {
            return Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException atomicFailure) {
            return Files.move(source, target);
        }
    }

    /**
     * A missing file is not an error.
     */
    public void delete(String relativeTarget) throws Exception {
        Files.deleteIfExists(paths.resolve(relativeTarget));
    }

    /**
     * The entire plaintext is held in memory; reading to the end is what drives the cipher to
     * check the tag.
     */
    public byte[] decryptForPlayback(String relativeEncryptedTarget) throws Exception {
        try (InputStream decrypted = openDecrypted(relativeEncryptedTarget)) {
            return decrypted.readAllBytes();
        }
    }

    public Path decryptCopy(String relativeEncryptedTarget, Path target) throws Exception {
        if (Files.exists(target)) {
            throw new BackupValidationException("decrypted target already exists");
        }
        // The target is an ordinary path, not resolved under the encrypted root; its parent is
        // taken from the absolute form so a bare file name still has one.
        Files.createDirectories(target.toAbsolutePath().normalize().getParent());
        try {
            try (InputStream decrypted = openDecrypted(relativeEncryptedTarget);
                 OutputStream output = Files.newOutputStream(target)) {
                decrypted.transferTo(output);
            }
        } catch (Exception failure) {
            // A partly written plaintext file is removed when decryption or copying fails.
            Files.deleteIfExists(target);
            throw failure;
        }
        return target;
    }

    public InputStream openDecrypted(String relativeEncryptedTarget) throws Exception {
        InputStream raw = Files.newInputStream(paths.resolve(relativeEncryptedTarget));
        try {
            byte[] magic = raw.readNBytes(MAGIC.length);
            byte[] nonce = raw.readNBytes(NONCE_BYTES);
            // readNBytes returns a shorter array for a truncated file, so a file under 16 bytes
            // fails here as invalid.
            if (!Arrays.equals(magic, MAGIC) || nonce.length != NONCE_BYTES) {
                throw new BackupValidationException("encrypted asset package is invalid");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.loadExisting(), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(keyTarget.targetName().getBytes(StandardCharsets.UTF_8));
            // The returned stream owns the open file; the caller must close it.
            return new CipherInputStream(raw, cipher);
        } catch (Exception failure) {
            // An invalid header, a missing key or a failed cipher setup closes the file before the
            // failure propagates.
            raw.close();
            throw failure;
        }
    }
}
