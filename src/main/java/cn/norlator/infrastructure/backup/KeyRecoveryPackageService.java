/*
 * Wraps the existing credential-store master key in a small password-protected file, and later
 * unwraps such a file to replace the stored key. create derives a 256-bit AES key from the
 * password with Argon2id and a fresh salt, seals the master key with AES-GCM, and writes magic,
 * cost header, salt, nonce and ciphertext. restore reads that layout back, checks it, derives the
 * same key again and hands the decrypted key to the provider. Both paths zero the derived key and
 * the master-key bytes when done.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/** Exports only the local credential-store master key in a password-protected format. */
public final class KeyRecoveryPackageService {
    private static final byte[] MAGIC = {'A', 'H', 'R', '1'};
    private static final int MEMORY_KIB = 64 * 1024;
    private static final int ITERATIONS = 3;
    private final CredentialKeyProvider keys;
    private final SecureRandom random;
    public KeyRecoveryPackageService(SecretStore secrets, SecretTarget target, SecureRandom random) {
        this.keys = new CredentialKeyProvider(secrets, target, random);
        this.random = random;
    }
    public Path create(Path target, char[] password) throws Exception {
        requirePassword(password);
        // Refuses an existing target rather than overwriting an older package.
        if (Files.exists(target)) throw new BackupValidationException("recovery package target already exists");
        // These sizes are fixed by the layout: a 16-byte salt and a 12-byte GCM nonce, matching
        // the offsets restore reads.
        byte[] salt = random.generateSeed(16), nonce = random.generateSeed(12);
        byte[] wrapping = derive(password, salt), master = keys.exportExisting();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapping, "AES"), new GCMParameterSpec(128, nonce));
            // The magic is bound as associated data, so an altered magic fails GCM authentication
            // on restore; the cost header is not bound, but restore compares it to the constants.
            cipher.updateAAD(MAGIC);
            byte[] encrypted = cipher.doFinal(master);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MAGIC);
            // The header is three big-endian ints: memory in KiB, iterations and parallelism,
            // written as the current constants.
            out.write(ByteBuffer.allocate(12)
                .putInt(MEMORY_KIB)
                .putInt(ITERATIONS)
                .putInt(1)
                .array());
            out.write(salt);
            out.write(nonce);
            out.write(encrypted);
            Files.createDirectories(target.toAbsolutePath().normalize().getParent());
            Files.write(target, out.toByteArray());
            return target;
        } finally {
            // Runs on success and on failure, so the derived key and the plaintext master key are
            // wiped either way.
            Arrays.fill(wrapping, (byte) 0); Arrays.fill(master, (byte) 0);
        }
    }
    public void restore(Path source, char[] password) throws Exception {
        requirePassword(password);
        byte[] value = Files.readAllBytes(source);
        // 92 bytes is 4 magic + 12 header + 16 salt + 12 nonce + 48 ciphertext, and 48 is a
        // 32-byte key plus the 16-byte GCM tag, so only packages holding a 32-byte key are
        // accepted.
        if (value.length != 92 || !Arrays.equals(Arrays.copyOf(value, MAGIC.length), MAGIC))
            throw new BackupValidationException("recovery package is invalid");
        ByteBuffer header = ByteBuffer.wrap(value, MAGIC.length, 12);
        if (header.getInt() != MEMORY_KIB || header.getInt() != ITERATIONS || header.getInt() != 1)
            throw new BackupValidationException("recovery package parameters are unsupported");
        byte[] salt = Arrays.copyOfRange(value, 16, 32), nonce = Arrays.copyOfRange(value, 32, 44), encrypted = Arrays.copyOfRange(value, 44, value.length);
        byte[] wrapping = derive(password, salt), master = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapping, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(MAGIC);
            master = cipher.doFinal(encrypted);
            // This line is reached only after the tag has verified, so a wrong password leaves the
            // stored key untouched.
            keys.replace(master);
        } catch (AEADBadTagException e) {
            // GCM cannot tell a wrong password from altered bytes, so both cases map to one
            // message.
            throw new BackupValidationException("recovery password is incorrect or the package is damaged", e);
        } finally {
            Arrays.fill(wrapping, (byte) 0); if (master != null) Arrays.fill(master, (byte) 0);
        }
    }
    /**
     * Argon2id with 64 MiB, 3 passes and one lane yields 32 bytes, and the same password and salt
     * give the same key on restore; the temporary UTF-8 copy of the password is zeroed afterwards.
     */
    private static byte[] derive(char[] password, byte[] salt) {
        byte[] passwordBytes = new String(password).getBytes(StandardCharsets.UTF_8), result = new byte[32];
        try {
            Argon2Parameters parameters = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withSalt(salt).withMemoryAsKB(MEMORY_KIB).withIterations(ITERATIONS).withParallelism(1).build();
            Argon2BytesGenerator generator = new Argon2BytesGenerator(); generator.init(parameters); generator.generateBytes(passwordBytes, result);
            return result;
        } finally { Arrays.fill(passwordBytes, (byte) 0); }
    }
    private static void requirePassword(char[] password) {
        if (password == null || password.length < 12) throw new IllegalArgumentException("recovery password must contain at least 12 characters");
    }
}
