package cn.norlator.infrastructure.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingJobsTest {
    @TempDir Path folder;
    private final String home = System.getProperty("user.home");

    @Test
    void logWriterRedactsRotatesBySizeAndRemovesOldDays() throws Exception {
        Path logs = Files.createDirectories(folder.resolve("logs"));
        Files.writeString(logs.resolve("app-2026-03-07-0.log"), "old\n");
        Files.writeString(logs.resolve("app-2026-03-08-0.log"), "kept\n");
        StructuredLogWriter writer = new StructuredLogWriter(logs, new Redactor(),
                Clock.fixed(Instant.parse("2026-03-10T08:00:00Z"), ZoneOffset.UTC), 300, 2);
        Path first = writer.write("INFO", "import", Map.of("token", "abc123", "file", home + "/a\f.txt"));
        assertEquals("{\"event\":\"import\",\"file\":\"~/a\\u000c.txt\",\"level\":\"INFO\","
                + "\"timestamp\":\"2026-03-10T08:00:00Z\",\"token\":\"[REDACTED]\"}", Files.readString(first).strip());
        assertFalse(Files.exists(logs.resolve("app-2026-03-07-0.log")));
        assertTrue(Files.exists(logs.resolve("app-2026-03-08-0.log")));
        Path next = first;
        for (int line = 0; line < 5 && next.equals(first); line++) {
            next = writer.write("INFO", "progress", Map.of("step", "x".repeat(60)));
        }
        assertNotEquals(first, next);
        assertEquals("app-2026-03-10-1.log", next.getFileName().toString());
        assertTrue(Files.size(first) <= 300);
    }

    @Test
    void diagnosticBundleHoldsManifestAndRedactedJsonLogsOnly() throws Exception {
        Path log = new StructuredLogWriter(Files.createDirectories(folder.resolve("logs")), new Redactor(),
                Clock.systemUTC(), 4096, 1).write("WARN", "sync", Map.of("note",
                "sync failed: password: \"correct horse battery staple\" in " + home));
        DiagnosticBundleService bundles = new DiagnosticBundleService(folder.resolve("out"), new Redactor());
        Path bundle = bundles.create("bundle.zip", "1.2.0", List.of("E_SYNC"), Map.of("imports", 3), List.of(log));
        List<String> names = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(bundle))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                content.append(new String(zip.readAllBytes()));
            }
        }
        assertEquals(List.of("diagnostic-manifest.txt", "logs/log-0.log"), names);
        assertTrue(content.toString().contains("error_code=E_SYNC\nmetric.imports=3\n"));
        assertEquals("sync failed: password: \"[REDACTED]\" in ~",
                new ObjectMapper().readTree(content.substring(content.indexOf("{"))).get("note").asText());
        assertFalse(content.toString().contains(home));
        assertThrows(IllegalArgumentException.class, () -> bundles.create("other.zip", "1.2.0",
                List.of("failed for /home/user"), Map.of(), List.of()));
    }
}
