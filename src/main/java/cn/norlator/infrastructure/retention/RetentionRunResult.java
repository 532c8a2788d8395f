package cn.norlator.infrastructure.retention;

/**
 * Safe counters for one compensation run. It intentionally contains no asset identifiers or paths.
 */
public record RetentionRunResult(int deletedCount, int failedCount) {
}
