package cn.norlator.core.security;

import java.util.Optional;

/** A system credential store that keeps one secret per target. */
public interface SecretStore {
    SecretStoreHealth health();

    void write(SecretTarget target, SecretValue secret);

    /** The returned value is the caller's own copy and should be closed after use. */
    Optional<SecretValue> read(SecretTarget target);

    /** Reads the secret only to learn that it is there, and clears the copy at once. */
    default boolean exists(SecretTarget target) {
        // Any target that read cannot serve counts as absent. A found copy is zeroed before
        // returning.
        Optional<SecretValue> value = read(target);
        value.ifPresent(SecretValue::close);
        return value.isPresent();
    }
}
