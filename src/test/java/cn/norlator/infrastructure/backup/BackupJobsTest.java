package cn.norlator.infrastructure.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.infrastructure.ImportFixture;
import cn.norlator.store.LocalDatabase;
import cn.norlator.stubs.InMemorySecretStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupJobsTest {
    @TempDir Path folder;
    private final InMemorySecretStore secrets = new InMemorySecretStore();
    private final SecretTarget target = new SecretTarget("Test", ProductId.STUDENT, "assets", "a");
    private final SecureRandom random = new SecureRandom();
    private final byte[] plain = "lecture notes".getBytes(StandardCharsets.UTF_8);

    @Test
    void assetStoreReadsBackOnlyUnderItsOwnKeyTarget() throws Exception {
        EncryptedAssetStore store = new EncryptedAssetStore(folder.resolve("enc"), secrets, target, random);
        store.encryptCopy(Files.write(folder.resolve("in.txt"), plain), "a/file.aha");
        store.encryptStream(new ByteArrayInputStream(plain), "stream.aha");
        assertArrayEquals(plain, store.decryptForPlayback("a/file.aha"));
        assertArrayEquals(plain, Files.readAllBytes(store.decryptCopy("stream.aha", folder.resolve("out.txt"))));
        EncryptedAssetStore other = new EncryptedAssetStore(folder.resolve("enc"), secrets,
                new SecretTarget("Test", ProductId.STUDENT, "assets", "b"), random);
        assertThrows(Exception.class, () -> other.decryptForPlayback("a/file.aha"));
    }

    @Test
    void backupOfAnOpenDatabasePreviewsRestoresItsRowsAndRefusesAFlippedByte() throws Exception {
        EncryptedBackupService backups = new EncryptedBackupService(folder.resolve("backups"), secrets, target, 3,
                Clock.systemUTC(), random);
        try (ImportFixture fixture = ImportFixture.open(folder.resolve("product"))) {
            String assetId = fixture.assets().importFile("course-1", "LOCAL_FILE", "file:in",
                    Files.write(folder.resolve("in.txt"), plain)).asset().id();
            Path database = folder.resolve("product/local.db");
            backups.create(database, "one.aabackup", ProductId.STUDENT, 2, Map.of("assets", 1L));
            byte[] file = Files.readAllBytes(database);
            RestorePreview preview = backups.preview("one.aabackup");
            assertEquals(Map.of("assets", 1L), preview.recordCounts());
            assertEquals(file.length, preview.plaintextBytes());
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)),
                    preview.plaintextSha256());
            try (LocalDatabase restored = new LocalDatabase(backups.restoreToNewTarget("one.aabackup", "r.db"))) {
                assertEquals("lecture notes", ImportFixture.query(restored,
                        "SELECT text FROM content_part WHERE asset_id = ?", assetId));
            }
        }
        byte[] damaged = Files.readAllBytes(folder.resolve("backups/one.aabackup"));
        damaged[damaged.length - 3] ^= 1;
        Files.write(folder.resolve("backups/damaged.aabackup"), damaged);
        assertThrows(BackupValidationException.class, () -> backups.preview("damaged.aabackup"));
    }

    @Test
    void incrementalBackupCopiesOnlyChangedAssets() throws Exception {
        Path database = Files.write(Files.createDirectories(folder.resolve("data")).resolve("local.db"), plain);
        Path assets = Files.createDirectories(folder.resolve("assets/sub"));
        Files.writeString(assets.resolve("one.aha"), "one");
        Files.writeString(assets.resolve("two.aha"), "two");
        Path target = folder.resolve("backup");
        EncryptedBackupService databaseBackups = new EncryptedBackupService(target, secrets, this.target, 1,
                Clock.systemUTC(), random);
        AcademicIncrementalBackupService service =
                new AcademicIncrementalBackupService(database, folder.resolve("assets"), target, databaseBackups);
        assertEquals(2, service.run(1).copied());
        Files.writeString(assets.resolve("two.aha"), "two, changed");
        Thread.sleep(5);
        AcademicIncrementalBackupService.Result second = service.run(1);
        assertEquals(List.of(1, 1, 2), List.of(second.copied(), second.unchanged(), second.totalAssets()));
        assertEquals("two, changed", Files.readString(target.resolve("encrypted-assets/sub/two.aha")));
        List<String> manifest = Files.readAllLines(target.resolve("backup-manifest.tsv"));
        assertEquals(3, manifest.size());
        assertTrue(manifest.stream().anyMatch(line -> line.endsWith("\tsub/one.aha")));
        assertThrows(IllegalArgumentException.class, () -> new AcademicIncrementalBackupService(
                database, folder.resolve("assets"), folder.resolve("assets/inner"), databaseBackups));
    }

    @Test
    void recoveryPackageRestoresTheKeyOnlyWithItsPassword() throws Exception {
        EncryptedAssetStore store = new EncryptedAssetStore(folder.resolve("enc"), secrets, target, random);
        store.encryptCopy(Files.write(folder.resolve("in.txt"), plain), "sealed.aha");
        KeyRecoveryPackageService recovery = new KeyRecoveryPackageService(secrets, target, random);
        Path recoveryPackage = recovery.create(folder.resolve("recovery/key.ahr"), "correct horse 42".toCharArray());
        SecretValue otherKey = new SecretValue("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=".toCharArray());
        secrets.write(target, otherKey);
        assertThrows(Exception.class, () -> store.decryptForPlayback("sealed.aha"));
        assertThrows(BackupValidationException.class,
                () -> recovery.restore(recoveryPackage, "wrong password!".toCharArray()));
        assertArrayEquals(otherKey.copy(), secrets.read(target).orElseThrow().copy());
        recovery.restore(recoveryPackage, "correct horse 42".toCharArray());
        assertArrayEquals(plain, store.decryptForPlayback("sealed.aha"));
    }
}
