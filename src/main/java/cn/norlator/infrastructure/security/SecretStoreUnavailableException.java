package cn.norlator.infrastructure.security;

/** Thrown when the platform secret store cannot be used. */
public final class SecretStoreUnavailableException extends IllegalStateException {
    public SecretStoreUnavailableException(final String message) {
        // This is unchecked because it extends IllegalStateException, so callers are not forced to
        // catch it.
        super(message);
    }
}
