/*
 * Writes a zip of a generated manifest and the given log files, with every entry passed through
 * the Redactor before it is stored. create builds all entries in memory first and opens the
 * destination only afterwards, so a metadata or secret-scan failure throws before any file is
 * created. Manifest fields must be short opaque tokens, while log text is redacted twice and then
 * checked for remaining high-confidence secrets.
 */
package cn.norlator.infrastructure.logging;

import cn.norlator.core.SecureProductPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds a minimal local diagnostic package only after two redaction passes. */
public final class DiagnosticBundleService {
    private final SecureProductPath outputPaths; private final Redactor redactor;

    public DiagnosticBundleService(Path outputRoot, Redactor redactor) throws IOException {
        this.outputPaths = new SecureProductPath(outputRoot); this.redactor = redactor;
    }

    public Path create(String relativeBundlePath, String applicationVersion, List<String> safeErrorCodes,
                       Map<String, Number> metrics, List<Path> logFiles) throws IOException {
        Path destination = outputPaths.resolve(relativeBundlePath);
        if (Files.exists(destination)) throw new IOException("diagnostic target already exists");
        // TreeMap gives stable entry ordering; entry names are generated, never taken from local paths.
        TreeMap<String, byte[]> entries = new TreeMap<>();
        String manifest = buildManifest(applicationVersion, safeErrorCodes, metrics, logFiles.size());
        // Manifest text gets a single redaction, inside secondScan, plus the secret check.
        entries.put("diagnostic-manifest.txt", secondScan(manifest));
        int index = 0;
        for (Path log : logFiles) {
            // First redaction occurs while a log is read, second in secondScan.
            String sanitized = redactor.redactFreeText(Files.readString(log, StandardCharsets.UTF_8));
            // Entries are named by list position, such as log-0 and log-1; the TreeMap orders
            // names as strings, so log-10 is written before log-2, and all logs follow the
            // manifest.
            entries.put("logs/log-" + index++ + ".log", secondScan(sanitized));
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(destination))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue()); zip.closeEntry();
            }
        }
        return destination;
    }

    /**
     * Redacts again, and if a high-confidence secret survives it rejects the whole bundle instead
     * of dropping only that entry.
     */
    private byte[] secondScan(String value) {
        String sanitized = redactor.redactFreeText(value);
        if (redactor.containsHighConfidenceSecret(sanitized)) {
            throw new IllegalStateException("diagnostic secondary secret scan failed");
        }
        return sanitized.getBytes(StandardCharsets.UTF_8);
    }

    private static String buildManifest(String version, List<String> errorCodes,
                                        Map<String, Number> metrics, int logCount) {
        StringBuilder manifest = new StringBuilder()
            .append("application_version=").append(opaque(version)).append('\n')
            .append("log_count=").append(logCount).append('\n')
            .append("included=version,error_codes,metrics,redacted_logs\n");
        for (String error : errorCodes) manifest.append("error_code=").append(opaque(error)).append('\n');
        // A TreeMap copy sorts metrics by name; names must be opaque, but values are written
        // through Number.toString without a check.
        new TreeMap<>(metrics).forEach((name, value) ->
            manifest.append("metric.").append(opaque(name)).append('=').append(value).append('\n'));
        return manifest.toString();
    }

    private static String opaque(String value) {
        // Allows 1 to 80 letters, digits, dots, underscores or hyphens; for example 1.4.2 passes,
        // while null, an empty string, spaces or slashes throw.
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,80}"))
            throw new IllegalArgumentException("diagnostic metadata must be opaque");
        return value;
    }
}
