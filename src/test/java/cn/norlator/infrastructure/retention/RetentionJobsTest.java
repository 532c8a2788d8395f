/*
 * Checks that retention deletes files whose age exceeds the policy limit, records failed deletions
 * so a later run retries them, and removes an asset early on request. Each test creates files
 * under a product folder and registers them with a RetentionService backed by a fresh
 * LocalDatabase and a fixed clock. Outcomes are checked both on disk and in the retention tables.
 */
package cn.norlator.infrastructure.retention;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cn.norlator.infrastructure.ImportFixture.query;

import cn.norlator.core.ProductId;
import cn.norlator.core.retention.RetentionDataClass;
import cn.norlator.core.retention.RetentionPolicy;
import cn.norlator.store.LocalDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RetentionJobsTest {
    @TempDir Path folder;
    /**
     * Both tests pin the service clock to this instant, so asset ages come out the same on every
     * run.
     */
    private final Instant now = Instant.parse("2026-05-01T00:00:00Z");
    /**
     * Diagnostic bundles are kept for seven days, so an asset registered eight days before now is
     * due and one registered at now is not.
     */
    private final RetentionPolicy policy = new RetentionPolicy(ProductId.STUDENT, "v1",
            Map.of(RetentionDataClass.DIAGNOSTIC_BUNDLE, Duration.ofDays(7)));

    @Test
    void dueFilesGoFailuresAreRetriedAndEarlyDeletionWorks() throws Exception {
        Path root = Files.createDirectories(folder.resolve("product"));
        Files.writeString(root.resolve("due.zip"), "due");
        Files.writeString(root.resolve("later.zip"), "later");
        // The stuck asset is a directory holding a file, so deleting it fails until the inner file
        // is gone.
        Files.writeString(Files.createDirectories(root.resolve("stuck")).resolve("inner.zip"), "inner");
        try (LocalDatabase database = new LocalDatabase(folder.resolve("local.db"))) {
            RetentionService retention = new RetentionService(database, policy, new FileRetentionDeletionPort(root),
                    Clock.fixed(now, ZoneOffset.UTC));
            // Eight days back is one day past the seven-day limit.
            Instant old = now.minus(Duration.ofDays(8));
            // The key list given here is what puts a row for a-due into retained_asset_index,
            // which the check below expects to be gone.
            retention.register("a-due", RetentionDataClass.DIAGNOSTIC_BUNDLE, "due.zip", old, List.of("k1")).join();
            retention.register("a-stuck", RetentionDataClass.DIAGNOSTIC_BUNDLE, "stuck", old, List.of()).join();
            retention.register("a-later", RetentionDataClass.DIAGNOSTIC_BUNDLE, "later.zip", now, List.of()).join();

            // The startup pass removes due.zip and fails on the stuck folder; the expected result
            // is one of each, while a-later is left alone because it is not yet due.
            assertEquals(new RetentionRunResult(1, 1), retention.runStartupCompensation());
            assertFalse(Files.exists(root.resolve("due.zip")));
            assertTrue(Files.exists(root.resolve("later.zip")));
            assertEquals("0", query(database, "SELECT COUNT(*) FROM retained_asset_index WHERE asset_id = ?", "a-due"));
            // The failure is stored on the asset as one attempt plus the exception's simple class
            // name.
            assertEquals("1|DirectoryNotEmptyException", query(database,
                    "SELECT delete_attempts || '|' || last_error_code FROM retained_asset WHERE id = ?", "a-stuck"));
            // The startup job is found by its attempt count of 2, one for each old asset, and
            // stays RETRY_REQUIRED because one deletion failed.
            assertEquals("RETRY_REQUIRED", query(database, "SELECT status FROM retention_job WHERE attempt_count = ?", "2"));

            // With the folder now empty, the next due run can delete it.
            Files.delete(root.resolve("stuck/inner.zip"));
            // Only the stuck asset is retried; due.zip was already handled, so the run reports one
            // success and no failures.
            assertEquals(new RetentionRunResult(1, 0), retention.runDue(now));
            // The retry job made a single attempt and finished, so it is marked COMPLETE.
            assertEquals("COMPLETE", query(database, "SELECT status FROM retention_job WHERE attempt_count = ?", "1"));

            // Early deletion ignores the seven-day limit; a second call for the same id removes
            // nothing and returns 0.
            assertEquals(1, retention.deleteEarly("a-later"));
            assertFalse(Files.exists(root.resolve("later.zip")));
            assertEquals(0, retention.deleteEarly("a-later"));
        }
    }

    @Test
    void scheduledRunnerRunsAFirstPassAtStart() throws Exception {
        Path root = Files.createDirectories(folder.resolve("product"));
        Files.writeString(root.resolve("due.zip"), "due");
        try (LocalDatabase database = new LocalDatabase(folder.resolve("local.db"))) {
            RetentionService retention = new RetentionService(database, policy, new FileRetentionDeletionPort(root),
                    Clock.fixed(now, ZoneOffset.UTC));
            retention.register("a-due", RetentionDataClass.DIAGNOSTIC_BUNDLE, "due.zip",
                    now.minus(Duration.ofDays(8)), List.of()).join();
            try (ScheduledRetentionRunner runner = new ScheduledRetentionRunner(retention)) {
                runner.start(Duration.ofHours(1));
                assertFalse(Files.exists(root.resolve("due.zip")));
            }
        }
    }
}
