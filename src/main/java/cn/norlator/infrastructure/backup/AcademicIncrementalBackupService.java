/*
 * Runs one backup pass: it asks the database backup service to write an encrypted package, then
 * mirrors every regular file under the encrypted asset root into targetRoot/encrypted-assets. A
 * file is copied only when no copy exists there yet or the existing copy differs in size or
 * SHA-256. Each asset becomes a tab-separated manifest line of hash, size and slash-separated
 * relative path. A header line is put first, and the list is written to backup-manifest.tsv.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.ProductId;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Backs up the database and copies changed encrypted assets to an independent target root. */
public final class AcademicIncrementalBackupService {
    private final Path database;
    private final Path encryptedAssetRoot;
    private final Path targetRoot;
    private final EncryptedBackupService databaseBackups;

    public AcademicIncrementalBackupService(
            Path database,
            Path encryptedAssetRoot,
            Path targetRoot,
            EncryptedBackupService databaseBackups
    ) throws Exception {
        this.database = database.toAbsolutePath().normalize();
        this.encryptedAssetRoot = encryptedAssetRoot.toAbsolutePath().normalize();
        this.targetRoot = targetRoot.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so with the database at /data/app.db a
        // target of /data/backups is rejected because /data is a prefix, while /database/backups
        // passes this check.
        if (this.targetRoot.startsWith(this.encryptedAssetRoot)
                || this.targetRoot.startsWith(this.database.getParent())) {
            throw new IllegalArgumentException("backup target must be independent from product data");
        }
        Files.createDirectories(this.targetRoot);
        this.databaseBackups = databaseBackups;
    }

    public Result run(int schemaVersion) throws Exception {
        String databasePackage = "database/database-" + Instant.now().toEpochMilli() + ".aabackup";
        Files.createDirectories(targetRoot.resolve("database"));
        // The package path is relative and is resolved against the root the database backup
        // service was built with; the record counts carry only the schema version.
        databaseBackups.create(
                database,
                databasePackage,
                ProductId.STUDENT,
                schemaVersion,
                Map.of("schema_version", (long) schemaVersion));
        Path assetTarget = targetRoot.resolve("encrypted-assets");
        Files.createDirectories(assetTarget);
        ArrayList<String> manifest = new ArrayList<>();
        int copied = 0;
        int unchanged = 0;
        if (Files.isDirectory(encryptedAssetRoot)) {
            List<Path> sources;
            try (Stream<Path> walk = Files.walk(encryptedAssetRoot)) {
                // The walk is collected and its stream closed before any hashing or copying
                // starts.
                sources = walk.filter(Files::isRegularFile).toList();
            }
            for (Path source : sources) {
                Path relative = encryptedAssetRoot.relativize(source);
                Path destination = assetTarget.resolve(relative).normalize();
                // Normalising the destination and checking containment keeps a relative path with
                // .. segments from writing outside the asset target.
                if (!destination.startsWith(assetTarget)) {
                    throw new SecurityException("backup path escaped target");
                }
                // The source hash is always computed because the manifest needs it; comparing
                // sizes first skips hashing the destination when the lengths already differ.
                String sourceHash = sha256(source);
                boolean same = Files.isRegularFile(destination)
                        && Files.size(destination) == Files.size(source)
                        && sha256(destination).equals(sourceHash);
                if (same) {
                    unchanged++;
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                    copied++;
                }
                manifest.add(sourceHash + "\t" + Files.size(source) + "\t"
                        + relative.toString().replace('\\', '/'));
            }
        }
        // The header goes in at index 0 after the loop, so size() - 1 below is the asset count:
        // three assets give four lines and totalAssets 3.
        manifest.add(0, "NorlaTor-Backup-v1\t" + Instant.now()
                + "\tschema=" + schemaVersion + "\tdatabase=" + databasePackage);
        Files.write(targetRoot.resolve("backup-manifest.tsv"), manifest, StandardCharsets.UTF_8);
        return new Result(copied, unchanged, manifest.size() - 1, targetRoot);
    }

    private static String sha256(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            // read returns -1 only at end of stream, so the loop stops there; a zero-length read
            // adds nothing to the digest.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public record Result(int copied, int unchanged, int totalAssets, Path target) {}
}
