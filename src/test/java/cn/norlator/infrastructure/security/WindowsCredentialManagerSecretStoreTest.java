/*
 * Checks that the Windows credential store, when run on another system, reports itself unhealthy
 * and rejects all four operations with SecretStoreUnavailableException.
 */
package cn.norlator.infrastructure.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.ProductId;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

/**
 * The test is skipped on Windows because it checks behaviour that only applies where the
 * credential manager is absent.
 */
@DisabledOnOs(OS.WINDOWS)
class WindowsCredentialManagerSecretStoreTest {
    @Test
    void reportsUnavailableAndRefusesEveryOperationOffWindows() {
        WindowsCredentialManagerSecretStore store = new WindowsCredentialManagerSecretStore();
        SecretTarget target = new SecretTarget("Test", ProductId.STUDENT, "assets", "default");
        // Health is reported through the result, not by throwing, so a caller can check it first.
        assertFalse(store.health().available());
        // The write is refused even though a valid secret value is supplied.
        assertThrows(SecretStoreUnavailableException.class,
                () -> store.write(target, new SecretValue("secret".toCharArray())));
        assertThrows(SecretStoreUnavailableException.class, () -> store.read(target));
        assertThrows(SecretStoreUnavailableException.class, () -> store.exists(target));
        assertThrows(SecretStoreUnavailableException.class, () -> store.delete(target));
    }
}
