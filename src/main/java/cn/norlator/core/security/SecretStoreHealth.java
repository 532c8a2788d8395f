package cn.norlator.core.security;

/** Whether a secret store can be used; the reason is safe to show and log. */
public record SecretStoreHealth(boolean available, String safeReason) {
    public static SecretStoreHealth healthy() {
        // Fixed reason text. unavailable takes a reason the caller keeps fit to show and log.
        return new SecretStoreHealth(true, "available");
    }

    public static SecretStoreHealth unavailable(String safeReason) {
        return new SecretStoreHealth(false, safeReason);
    }
}
