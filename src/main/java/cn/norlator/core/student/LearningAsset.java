package cn.norlator.core.student;

import java.time.Instant;

/** A file imported into a course; state is QUEUED, READY, QUARANTINED or FAILED. */
public record LearningAsset(String id, String courseId, String sourceKind, String stableSourceId, String title,
        String mediaType, String originalFileName, Instant importedAt, Instant expiresAt, String state,
        boolean available) {
}
