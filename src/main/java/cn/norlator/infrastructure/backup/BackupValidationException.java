package cn.norlator.infrastructure.backup;

/** A backup, asset or recovery package, or the key behind it, failed validation. */
public final class BackupValidationException extends IllegalStateException {
    /**
     * Unchecked through IllegalStateException, so callers need not declare it.
     */
    public BackupValidationException(String message) {
        super(message);
    }

    public BackupValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
