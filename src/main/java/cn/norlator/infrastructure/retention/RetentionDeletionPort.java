package cn.norlator.infrastructure.retention;

/** Application-owned boundary for removing a previously registered Retained Asset site. */
@FunctionalInterface
public interface RetentionDeletionPort {
    /**
     * Deletes one Retained Asset site. Implementations must be idempotent.
     *
     * @param relativePath product-relative key, never a host path
     * @throws Exception when the deletion fails
     */
    void delete(String relativePath) throws Exception;
}
