package cn.norlator.stubs;

import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Windows Credential Manager, for tests and the example on other systems: keeps
 * each secret in memory for the life of this object, answers healthy, and returns a copy on read.
 */
public final class InMemorySecretStore implements SecretStore {
    private final Map<SecretTarget, char[]> secrets = new ConcurrentHashMap<>();

    @Override
    public SecretStoreHealth health() {
        // Always healthy here; the Windows store reports unavailable off Windows.
        return SecretStoreHealth.healthy();
    }

    @Override
    public void write(SecretTarget target, SecretValue secret) {
        secrets.put(target, secret.copy());
    }

    @Override
    public Optional<SecretValue> read(SecretTarget target) {
        return Optional.ofNullable(secrets.get(target)).map(SecretValue::new);
    }
}
