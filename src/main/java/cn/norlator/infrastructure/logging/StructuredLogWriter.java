/*
 * Appends one JSON object per line to UTC-dated log files under logRoot, rotating by size within a
 * day and deleting dated files older than maxDays. Each synchronized write first prunes expired
 * files, then takes the highest-numbered file for today, moves to the first unused index if the
 * line would exceed maxBytes, and appends. Every value, level and event included, goes through the
 * Redactor before it is escaped into JSON.
 */
package cn.norlator.infrastructure.logging;

import cn.norlator.core.SecureProductPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Daily local JSON-line logger with predictable file and age rotation. */
public final class StructuredLogWriter {
    /**
     * Matches U+0000 to U+001F; tab, newline and carriage return have already been escaped by the
     * time it runs.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1f]");
    private final SecureProductPath paths; private final Redactor redactor; private final Clock clock;
    private final long maxBytes; private final int maxDays;

    public StructuredLogWriter(Path logRoot, Redactor redactor, Clock clock,
                               long maxBytes, int maxDays) throws IOException {
        if (maxBytes < 256 || maxDays < 1) throw new IllegalArgumentException("log rotation limits are invalid");
        this.paths = new SecureProductPath(logRoot); this.redactor = redactor; this.clock = clock;
        this.maxBytes = maxBytes; this.maxDays = maxDays;
    }

    /**
     * Synchronized so that cleanup, file choice and append are not interleaved between threads
     * using this instance.
     */
    public synchronized Path write(String level, String event, Map<String, String> fields) throws IOException {
        cleanupExpired();
        LocalDate date = LocalDate.ofInstant(Instant.now(clock), ZoneOffset.UTC);
        Path file = currentFile(date);
        String line = jsonLine(level, event, fields) + System.lineSeparator();
        // Example: app-D-0.log holds 900 bytes, maxBytes is 1000 and the line is 150 UTF-8 bytes;
        // 1050 > 1000, so the line goes to app-D-1.log. A line longer than maxBytes is still
        // written whole into the fresh file.
        if (Files.exists(file)
                && Files.size(file) + line.getBytes(StandardCharsets.UTF_8).length > maxBytes) file = nextFile(date);
        Files.writeString(file, line, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return file;
    }

    /**
     * Returns the existing app-<date>-N.log with the largest N, or the -0 name when that date has
     * no file yet.
     */
    private Path currentFile(LocalDate date) throws IOException {
        try (Stream<Path> files = Files.list(paths.resolve("."))) {
            // Longer names carry larger indexes, so -10 sorts after -9.
            return files.filter(path -> path.getFileName().toString().matches("app-" + date + "-[0-9]+\\.log"))
                .max(Comparator.comparing((Path path) -> path.getFileName().toString().length())
                    .thenComparing(Path::toString))
                .orElse(paths.resolve("app-" + date + "-0.log"));
        }
    }

    private Path nextFile(LocalDate date) throws IOException {
        // Counts up from 0 to the first missing index, so a gap left by a deleted file is reused.
        int index = 0; while (Files.exists(paths.resolve("app-" + date + "-" + index + ".log"))) index++;
        return paths.resolve("app-" + date + "-" + index + ".log");
    }

    private void cleanupExpired() throws IOException {
        // With maxDays = 7, a file dated eight days ago falls before the cutoff and is deleted;
        // one dated exactly seven days ago is kept.
        LocalDate cutoff = LocalDate.ofInstant(Instant.now(clock), ZoneOffset.UTC).minusDays(maxDays);
        try (Stream<Path> files = Files.list(paths.resolve("."))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String name = file.getFileName().toString();
                if (!name.matches("app-[0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]+\\.log")) continue;
                // Characters 4 to 13 are the yyyy-MM-dd part after app-; the regex checks only the
                // shape, so an impossible date such as month 13 makes parse throw and fails the
                // write.
                LocalDate day = LocalDate.parse(name.substring(4, 14));
                if (day.isBefore(cutoff)) Files.deleteIfExists(file);
            }
        }
    }

    private String jsonLine(String level, String event, Map<String, String> fields) {
        TreeMap<String, String> values = new TreeMap<>();
        values.put("timestamp", Instant.now(clock).toString());
        values.put("level", redactor.redact("level", level));
        values.put("event", redactor.redact("event", event));
        // Caller fields go in last, so a field named timestamp, level or event replaces the
        // built-in value; the TreeMap writes keys in alphabetical order.
        fields.forEach((key, value) -> values.put(key, redactor.redact(key, value)));
        return values.entrySet().stream()
            .map(entry -> "\"" + escape(entry.getKey()) + "\":\"" + escape(entry.getValue()) + "\"")
            .reduce((left, right) -> left + "," + right)
            .map(body -> "{" + body + "}").orElse("{}");
    }

    private static String escape(String value) {
        // Backslash is escaped first so the backslashes added for quotes and control characters
        // are not doubled; control characters without a short form take the six-character form.
        return CONTROL.matcher(value.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t"))
            .replaceAll(match -> Matcher.quoteReplacement(String.format("\\u%04x", (int) match.group().charAt(0))));
    }
}
