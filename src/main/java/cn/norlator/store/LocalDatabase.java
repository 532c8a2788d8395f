/*
 * Opens two connections to one SQLite file. The writer has auto-commit off and gets the schema
 * applied and committed before the reader opens. read runs work on the caller's thread with the
 * reader locked. write queues work on a single thread, then commits it, or rolls it back and fails
 * the future. close lets queued writes finish for up to 30 seconds, discards any uncommitted
 * writer work, and closes both connections.
 */
package cn.norlator.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The product's local SQLite file. Reads run on the caller's thread; writes run one at a time on a
 * single writer thread, each in its own transaction. The schema is applied on open.
 */
public final class LocalDatabase implements AutoCloseable {
    @FunctionalInterface
    public interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private final Connection reader;
    private final Connection writer;
    /**
     * A single thread means at most one write transaction runs at a time. During normal use only
     * that thread touches the writer connection.
     */
    private final ExecutorService writes = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("local-database-writer").factory());

    public LocalDatabase(Path file) throws IOException, SQLException {
        Path absolute = file.toAbsolutePath().normalize();
        Files.createDirectories(absolute.getParent());
        String url = "jdbc:sqlite:" + absolute;
        this.writer = open(url);
        // With auto-commit off, each Work's statements form one transaction that ends in commit or
        // rollback.
        writer.setAutoCommit(false);
        applySchema(writer);
        // The reader opens after the schema commit, so it sees the tables.
        this.reader = open(url);
    }

    public <T> T read(Work<T> work) throws SQLException {
        // All callers share one reader connection, so they take turns on it.
        synchronized (reader) {
            return work.apply(reader);
        }
    }

    /** A failed work is rolled back and fails the returned future with its exception as cause. */
    public <T> CompletableFuture<T> write(Work<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                T result = work.apply(writer);
                writer.commit();
                return result;
            } catch (SQLException | RuntimeException failure) {
                // The rollback clears the failed work, so the next queued write starts from
                // committed state.
                rollback(failure);
                throw new CompletionException(failure);
            }
        }, writes);
    }

    @Override
    public void close() throws SQLException {
        // Writes already queued still finish before the connections close.
        writes.shutdown();
        try {
            // If the wait times out or is interrupted, the connections are closed anyway.
            writes.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        try (reader; writer) {
            // Discards any uncommitted writer work. Try-with-resources then closes the writer,
            // then the reader.
            writer.rollback();
        }
    }

    private static Connection open(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url);
        try (Statement statement = connection.createStatement()) {
            // Both pragmas are per connection, and foreign_keys must be set outside a transaction.
            statement.execute("PRAGMA foreign_keys = ON");
            // A locked database is retried for up to 5000 ms before an error is raised.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        return connection;
    }

    private static void applySchema(Connection connection) throws IOException, SQLException {
        String script;
        try (InputStream input = LocalDatabase.class.getResourceAsStream("schema.sql")) {
            if (input == null) {
                throw new IOException("database schema resource is missing");
            }
            script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement statement = connection.createStatement()) {
            // The script is cut at every ";", so no statement in schema.sql may contain a
            // semicolon inside it.
            for (String sql : script.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
        // Auto-commit is off, so without this commit the schema would stay in an open transaction.
        connection.commit();
    }

    private void rollback(Exception failure) {
        try {
            writer.rollback();
        } catch (SQLException rollbackFailure) {
            // The rollback error is kept as suppressed, so the original failure stays the cause.
            failure.addSuppressed(rollbackFailure);
        }
    }
}
