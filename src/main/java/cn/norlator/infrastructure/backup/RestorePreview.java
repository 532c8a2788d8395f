/*
 * Immutable summary of a backup before restore; the compact constructor stores an unmodifiable
 * copy of recordCounts.
 */
package cn.norlator.infrastructure.backup;

import cn.norlator.core.ProductId;

import java.util.Map;

public record RestorePreview(ProductId product, int databaseSchemaVersion, long plaintextBytes,
        String plaintextSha256, Map<String, Long> recordCounts) {
    public RestorePreview { recordCounts = Map.copyOf(recordCounts); }
}
