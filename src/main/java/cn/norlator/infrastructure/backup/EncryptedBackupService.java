/*
 * Writes and reads single-file encrypted database backups under a root chosen by the user. create
 * reads the whole database, records its SHA-256 and record counts in a text manifest, encrypts it
 * with AES-GCM using the manifest as associated data, and writes a length-prefixed package through
 * a temporary file. preview and restoreToNewTarget both go through verify, which bounds each
 * field, decrypts with the existing key and rechecks the hash before any plaintext is used.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.ProductId;
import cn.norlator.core.SecureProductPath;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedBackupService {
    /**
     * Written into both the header and the manifest; verify accepts only this exact header value.
     */
    public static final int PACKAGE_SCHEMA_VERSION = 1;
    private static final byte[] MAGIC = {'A', 'A', 'B', '1'};
    /**
     * 512 MiB, 536,870,912 bytes, which still fits in an int; the ciphertext bound in verify adds
     * the 16-byte tag to it.
     */
    private static final int MAX_DATABASE_BYTES = 512 * 1024 * 1024;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private final SecureProductPath paths;
    private final CredentialKeyProvider keys;
    private final int supportedDatabaseSchema;
    private final Clock clock;
    private final SecureRandom random;

    /**
     * Construction does not touch the key; the first create makes it, and verify requires it to
     * exist.
     */
    public EncryptedBackupService(
            Path userSelectedRoot,
            SecretStore secrets,
            SecretTarget keyTarget,
            int supportedDatabaseSchema,
            Clock clock,
            SecureRandom random
    ) throws Exception {
        this.paths = new SecureProductPath(userSelectedRoot);
        this.keys = new CredentialKeyProvider(secrets, keyTarget, random);
        this.supportedDatabaseSchema = supportedDatabaseSchema;
        this.clock = clock;
        this.random = random;
    }

    public Path create(
            Path sourceDatabase,
            String relativePackagePath,
            ProductId product,
            int databaseSchemaVersion,
            Map<String, Long> recordCounts
    ) throws Exception {
        // Older and equal schema versions are accepted; only newer ones are refused.
        if (databaseSchemaVersion > supportedDatabaseSchema) {
            throw new BackupValidationException("database schema is newer than this backup implementation");
        }
        Path destination = paths.resolve(relativePackagePath);
        if (Files.exists(destination)) {
            throw new BackupValidationException("backup target already exists");
        }
        // The whole database is held in memory; the size check also keeps the ciphertext length
        // within the bounds verify accepts.
        byte[] plaintext = Files.readAllBytes(sourceDatabase);
        if (plaintext.length > MAX_DATABASE_BYTES) {
            throw new BackupValidationException("database exceeds the backup size limit");
        }
        BackupManifest manifest = new BackupManifest(
                PACKAGE_SCHEMA_VERSION,
                databaseSchemaVersion,
                product,
                Instant.now(clock),
                sha256(plaintext),
                validateCounts(recordCounts));
        // The encoded manifest bytes are stored in the clear and also used as associated data, so
        // changing any manifest byte makes decryption fail.
        byte[] manifestBytes = encodeManifest(manifest);
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        SecretKey key = keys.loadOrCreate();
        byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, key, nonce, manifestBytes, plaintext);
        Arrays.fill(plaintext, (byte) 0);
        // Layout: marker, int package version, int manifest length, manifest, int nonce length,
        // nonce, int ciphertext length, ciphertext; DataOutputStream writes each int as four
        // big-endian bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(buffer)) {
            output.write(MAGIC);
            output.writeInt(PACKAGE_SCHEMA_VERSION);
            output.writeInt(manifestBytes.length);
            output.write(manifestBytes);
            output.writeInt(nonce.length);
            output.write(nonce);
            output.writeInt(ciphertext.length);
            output.write(ciphertext);
        }
        // The temporary file gets a random name inside the root, so the move into the destination
        // can be a rename.
        Path temporary = paths.resolve("backup-" + UUID.randomUUID() + ".tmp");
        try {
            Files.write(temporary, buffer.toByteArray());
            moveAtomically(temporary, destination);
        } finally {
            // As in restore, this is a no-op after a successful move and a cleanup after a failed one.
            Files.deleteIfExists(temporary);
        }
        return destination;
    }

    /**
     * Runs the full verification, including decryption, only to report what a restore would
     * produce, then wipes the plaintext.
     */
    public RestorePreview preview(String relativePackagePath) {
        VerifiedPackage verified = verify(relativePackagePath);
        try {
            return new RestorePreview(
                    verified.manifest().product(),
                    verified.manifest().databaseSchemaVersion(),
                    verified.plaintext().length,
                    verified.manifest().plaintextSha256(),
                    verified.manifest().recordCounts());
        } finally {
            Arrays.fill(verified.plaintext(), (byte) 0);
        }
    }

    /**
     * Refuses to overwrite an existing target. The package is fully verified before it is written to
     * a new path.
     */
    public Path restoreToNewTarget(String relativePackagePath, String relativeTargetPath) throws Exception {
        Path target = paths.resolve(relativeTargetPath);
        if (Files.exists(target)) {
            throw new BackupValidationException("restore refuses to overwrite an existing target");
        }
        VerifiedPackage verified = verify(relativePackagePath);
        Path temporary = paths.resolve("restore-" + UUID.randomUUID() + ".tmp");
        try {
            // The plaintext goes to a temporary file first and is wiped from memory in the finally
            // block whether or not the write and move succeed.
            Files.write(temporary, verified.plaintext());
            moveAtomically(temporary, target);
        } finally {
            Arrays.fill(verified.plaintext(), (byte) 0);
            Files.deleteIfExists(temporary);
        }
        return target;
    }

    /**
     * Checks marker and version, bounded lengths, manifest schema and exact total length before
     * GCM authentication and the hash check; every failure leaves as a BackupValidationException.
     */
    private VerifiedPackage verify(String relativePackagePath) {
        try {
            byte[] packageBytes = Files.readAllBytes(paths.resolve(relativePackagePath));
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(packageBytes))) {
                byte[] magic = input.readNBytes(MAGIC.length);
                // readNBytes returns a shorter array when the package is too short, so a truncated
                // marker fails the comparison instead of throwing.
                if (!Arrays.equals(MAGIC, magic) || input.readInt() != PACKAGE_SCHEMA_VERSION) {
                    throw new BackupValidationException("backup package schema is incompatible");
                }
                int manifestLength = bounded(input.readInt(), 1, MAX_MANIFEST_BYTES, "manifest");
                byte[] manifestBytes = input.readNBytes(manifestLength);
                BackupManifest manifest = decodeManifest(manifestBytes);
                // This schema check reads the manifest before the tag has authenticated it; a
                // tampered manifest still fails at decryption below.
                if (manifest.databaseSchemaVersion() > supportedDatabaseSchema) {
                    throw new BackupValidationException("backup database schema is incompatible");
                }
                int nonceLength = bounded(input.readInt(), 12, 12, "nonce");
                byte[] nonce = input.readNBytes(nonceLength);
                // Sixteen bytes is a tag with no data, an empty database; the upper bound is the
                // database limit plus the tag.
                int cipherLength = bounded(input.readInt(), 16, MAX_DATABASE_BYTES + 16, "ciphertext");
                byte[] ciphertext = input.readNBytes(cipherLength);
                // Over a byte array, available() is the exact count of unread bytes, so trailing
                // data is rejected, as is a ciphertext shorter than its declared length.
                if (input.available() != 0 || ciphertext.length != cipherLength) {
                    throw new BackupValidationException("backup package length is invalid");
                }
                // loadExisting never creates a key, so verifying with no stored key fails instead
                // of making a new one; a wrong key or altered byte fails the tag check and is
                // wrapped below.
                byte[] plaintext = crypt(Cipher.DECRYPT_MODE, keys.loadExisting(), nonce, manifestBytes, ciphertext);
                // The hash check compares raw digests with MessageDigest.isEqual; a stored hash
                // that is not hex throws from parseHex and is wrapped below.
                if (!MessageDigest.isEqual(
                        HexFormat.of().parseHex(manifest.plaintextSha256()),
                        MessageDigest.getInstance("SHA-256").digest(plaintext))) {
                    Arrays.fill(plaintext, (byte) 0);
                    throw new BackupValidationException("backup plaintext hash is invalid");
                }
                return new VerifiedPackage(manifest, plaintext);
            }
        } catch (BackupValidationException expected) {
            // Validation failures pass through unchanged so their messages are not wrapped twice.
            throw expected;
        } catch (Exception failure) {
            throw new BackupValidationException("backup authentication or parsing failed", failure);
        }
    }

    /**
     * One-shot AES-GCM with a 128-bit tag: encryption appends the tag, and decryption checks it
     * before returning any bytes.
     */
    private static byte[] crypt(int mode, SecretKey key, byte[] nonce, byte[] aad, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }

    /**
     * Emits key=value lines with counts sorted by name and indexed from 0: counts {b=2, a=5}
     * become count.0.name=a, count.0.value=5, count.1.name=b, count.1.value=2. verify feeds the
     * stored bytes, not a re-encoding, to the cipher, so decoding need not reproduce them exactly.
     */
    private static byte[] encodeManifest(BackupManifest manifest) {
        StringBuilder text = new StringBuilder();
        text.append("package_schema=").append(manifest.packageSchemaVersion()).append('\n');
        text.append("database_schema=").append(manifest.databaseSchemaVersion()).append('\n');
        text.append("product=").append(manifest.product()).append('\n');
        text.append("created_at=").append(manifest.createdAt()).append('\n');
        text.append("plaintext_sha256=").append(manifest.plaintextSha256()).append('\n');
        text.append("count_entries=").append(manifest.recordCounts().size()).append('\n');
        int index = 0;
        for (Map.Entry<String, Long> entry : new TreeMap<>(manifest.recordCounts()).entrySet()) {
            text.append("count.").append(index).append(".name=").append(entry.getKey()).append('\n');
            text.append("count.").append(index).append(".value=").append(entry.getValue()).append('\n');
            index++;
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Splits on newlines and on the first '=' of each line; lines with no key are skipped and a
     * repeated key keeps its last value. Number, instant and product parse errors propagate for
     * verify to wrap, and a negative count_entries reads no counts.
     */
    private static BackupManifest decodeManifest(byte[] bytes) {
        Map<String, String> values = new TreeMap<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                values.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        int countEntries = Integer.parseInt(required(values, "count_entries"));
        Map<String, Long> counts = new TreeMap<>();
        for (int index = 0; index < countEntries; index++) {
            counts.put(required(values, "count." + index + ".name"), Long.parseLong(required(values, "count." + index + ".value")));
        }
        return new BackupManifest(
                Integer.parseInt(required(values, "package_schema")),
                Integer.parseInt(required(values, "database_schema")),
                ProductId.valueOf(required(values, "product")),
                Instant.parse(required(values, "created_at")),
                required(values, "plaintext_sha256"),
                counts);
    }

    /**
     * Treats a blank value the same as a missing key.
     */
    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            throw new BackupValidationException("backup manifest is missing " + key);
        }
        return value;
    }

    /**
     * Names of 1 to 64 letters, digits, dots, underscores or hyphens cannot hold '=' or a newline,
     * so every encoded count line decodes back; a bad entry throws IllegalArgumentException rather
     * than BackupValidationException.
     */
    private static Map<String, Long> validateCounts(Map<String, Long> counts) {
        TreeMap<String, Long> validated = new TreeMap<>();
        counts.forEach((key, value) -> {
            if (key == null || !key.matches("[A-Za-z0-9._-]{1,64}") || value == null || value < 0) {
                throw new IllegalArgumentException("backup counts must use opaque names and non-negative values");
            }
            validated.put(key, value);
        });
        return validated;
    }

    /**
     * Both bounds are inclusive: the nonce check with 12 and 12 accepts only 12.
     */
    private static int bounded(int value, int minimum, int maximum, String field) {
        if (value < minimum || value > maximum) {
            throw new BackupValidationException("backup " + field + " length is invalid");
        }
        return value;
    }

    /**
     * Lowercase hex, 64 characters for the 32-byte digest.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The fallback move has no replace option, so an existing target makes it fail rather than be
     * overwritten.
     */
    private static void moveAtomically(Path source, Path target) throws Exception {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target);
        }
    }

    /**
     * Holds the decrypted database bytes; each caller zeroes the array once done.
     */
    private record VerifiedPackage(BackupManifest manifest, byte[] plaintext) {}
}
