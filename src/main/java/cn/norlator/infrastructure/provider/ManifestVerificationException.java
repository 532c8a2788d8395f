package cn.norlator.infrastructure.provider;

/** A provider manifest was not signed, not current, or not for this application version. */
public final class ManifestVerificationException extends IllegalStateException {
    /**
     * Unchecked through IllegalStateException. The cause form keeps the underlying failure
     * attached.
     */
    public ManifestVerificationException(String message) {
        super(message);
    }

    public ManifestVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
