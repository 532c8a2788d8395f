/*
 * Registers a packaged Windows executable to start at logon by writing two files: a batch script
 * in a per-user helper directory that starts the launcher with --background, and a VBScript in the
 * Startup folder that runs that script without a window. Both file names come from the launcher's
 * name, so writing, checking and removing always address the same pair.
 */
package cn.norlator.infrastructure.windows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/// Windows-only startup registration.
public final class WindowsStartupRegistration {
    private final Path launcher, startupDirectory, helperDirectory;
    /**
     * Throws IllegalStateException when APPDATA or LOCALAPPDATA is unset or blank.
     */
    public WindowsStartupRegistration(Path launcher) { this(launcher, environmentPath("APPDATA").resolve("Microsoft/Windows/Start Menu/Programs/Startup"), environmentPath("LOCALAPPDATA").resolve("NorlaTor/startup")); }
    WindowsStartupRegistration(Path launcher, Path startupDirectory, Path helperDirectory) { this.launcher = launcher.toAbsolutePath().normalize(); this.startupDirectory = startupDirectory; this.helperDirectory = helperDirectory; }
    /**
     * True only when both files exist and the batch script starts this launcher without looping or
     * waiting; any read failure counts as unregistered.
     */
    public boolean registered() { try { if (!Files.isRegularFile(startupCommand()) || !Files.isRegularFile(watchdogCommand())) return false; var command = Files.readString(watchdogCommand(), StandardCharsets.UTF_8); return command.contains("\"" + launcher + "\" --background") && !command.contains("goto restart") && !command.contains("/wait"); } catch (IOException unavailable) { return false; } }
    /**
     * Consent is checked before removal too; quotes, percent signs and line breaks are rejected
     * because the path is embedded in batch and VBScript text.
     */
    public void setRegistered(boolean enabled, boolean explicitConsent) throws Exception { if(!explicitConsent) throw new SecurityException("startup registration requires explicit consent"); if (enabled) { if(!Files.isRegularFile(launcher) || !launcher.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".exe")) throw new IllegalArgumentException("packaged application executable is required"); if(launcher.toString().matches(".*[\"%\r\n].*")) throw new IllegalArgumentException("launcher path is invalid"); Files.createDirectories(startupDirectory); Files.createDirectories(helperDirectory);
    // Code page 65001 lets the UTF-8 path read correctly.
    Files.writeString(watchdogCommand(), "@echo off\r\nchcp 65001 >nul\r\nstart \"\" \"" + launcher + "\" --background\r\n", StandardCharsets.UTF_8);
    // Run with style 0 hides the window and False returns without waiting; disabling deletes both
    // files and tolerates their absence.
    Files.writeString(startupCommand(), "\uFEFFSet shell = CreateObject(\"WScript.Shell\")\r\nshell.Run Chr(34) & \"" + watchdogCommand().toString().replace("\"", "\"\"") + "\" & Chr(34), 0, False\r\n", StandardCharsets.UTF_16LE); } else { Files.deleteIfExists(startupCommand()); Files.deleteIfExists(watchdogCommand()); } }
    /**
     * "Tool.EXE" becomes "Tool", case-insensitively.
     */
    private String productName(){return launcher.getFileName().toString().replaceFirst("(?i)\\.exe$", "");}
    private Path startupCommand(){return startupDirectory.resolve(productName()+".vbs");}
    private Path watchdogCommand(){return helperDirectory.resolve(productName()+"-watchdog.cmd");}
    private static Path environmentPath(String name) { var value = System.getenv(name); if (value != null && !value.isBlank()) return Path.of(value); throw new IllegalStateException(name + " is required"); }
}
