/*
 * Describes one backup package; EncryptedBackupService encodes it into, and decodes it from, the
 * package manifest.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.ProductId;

import java.time.Instant;
import java.util.Map;

public record BackupManifest(
        int packageSchemaVersion,
        int databaseSchemaVersion,
        ProductId product,
        Instant createdAt,
        String plaintextSha256,
        Map<String, Long> recordCounts
) {
    public BackupManifest {
        // Map.copyOf stores an unmodifiable copy and rejects null keys or values.
        recordCounts = Map.copyOf(recordCounts);
    }
}
