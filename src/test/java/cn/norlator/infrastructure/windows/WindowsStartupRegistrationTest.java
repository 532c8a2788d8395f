/*
 * Checks that registering for startup writes a watchdog script in the helper folder and a startup
 * script in the startup folder, and that unregistering removes both. It also checks that
 * registration is refused without consent, for a launcher that is not an .exe, and for a launcher
 * path containing a double quote.
 */
package cn.norlator.infrastructure.windows;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsStartupRegistrationTest {
    @TempDir Path folder;

    @Test
    void registersAndUnregistersBothScripts() throws Exception {
        Path launcher = Files.createFile(folder.resolve("NorlaTor.exe"));
        // The helper below keeps both the startup and helper folders inside the temporary
        // directory.
        WindowsStartupRegistration startup = registration(launcher);
        // The second argument is the consent flag; the next test shows that false makes
        // registration throw SecurityException.
        startup.setRegistered(true, true);
        assertTrue(startup.registered());
        // The watchdog script must run the launcher path ending in a closing quote followed by the
        // --background flag.
        assertTrue(Files.readString(folder.resolve("helper/NorlaTor-watchdog.cmd")).contains(launcher + "\" --background"));
        assertTrue(Files.exists(folder.resolve("startup/NorlaTor.vbs")));
        startup.setRegistered(false, true);
        assertFalse(startup.registered());
        assertFalse(Files.exists(folder.resolve("startup/NorlaTor.vbs")));
        assertFalse(Files.exists(folder.resolve("helper/NorlaTor-watchdog.cmd")));
    }

    @Test
    void refusesWithoutConsentOrWithAnUnsafeLauncher() throws Exception {
        Path launcher = Files.createFile(folder.resolve("NorlaTor.exe"));
        // Consent is refused here, so a SecurityException is thrown even though the launcher is a
        // valid .exe.
        assertThrows(SecurityException.class, () -> registration(launcher).setRegistered(true, false));
        Path script = Files.createFile(folder.resolve("NorlaTor.bat"));
        // A .bat launcher is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registration(script).setRegistered(true, true));
        // A double quote in a folder name would end the quoted launcher path early inside the
        // generated script, so this path must be rejected.
        Path quoted = Files.createFile(Files.createDirectories(folder.resolve("a\"b")).resolve("NorlaTor.exe"));
        assertThrows(IllegalArgumentException.class, () -> registration(quoted).setRegistered(true, true));
        // None of the refused calls may create the startup folder, which shows each check runs
        // before anything is written.
        assertFalse(Files.exists(folder.resolve("startup")));
    }

    private WindowsStartupRegistration registration(Path launcher) {
        return new WindowsStartupRegistration(launcher, folder.resolve("startup"), folder.resolve("helper"));
    }
}
