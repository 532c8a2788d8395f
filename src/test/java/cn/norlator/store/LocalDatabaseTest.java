/*
 * Checks two LocalDatabase behaviours. A write whose callback throws after inserting must roll
 * back and fail its future. The usage ledger must count, for each request, the larger of its
 * estimated and reconciled cost.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.UsageEstimate;
import cn.norlator.infrastructure.provider.BuiltInProviderManifest;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDatabaseTest {
    @TempDir Path folder;

    @Test
    void failedWriteRollsBackAndFailsItsFuture() throws Exception {
        try (LocalDatabase database = new LocalDatabase(folder.resolve("local.db"))) {
            // A write returns a future; join wraps the callback's failure in a
            // CompletionException.
            CompletionException failure = assertThrows(CompletionException.class, () -> database.write(connection -> {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO retention_job VALUES ('job', 'v1', 'ALL', 'c', 'COMPLETE', 0, 0, NULL, 'c')")) {
                    insert.executeUpdate();
                }
                // Throwing after a successful insert is what shows whether the transaction is
                // rolled back.
                throw new SQLException("after the insert");
            }).join());
            // The cause is the SQLException thrown inside the callback, with its message intact.
            assertEquals("after the insert", failure.getCause().getMessage());
            // Unlike write, read returns its value directly; a count of zero shows the insert was
            // undone.
            assertEquals(Integer.valueOf(0), database.read(connection -> {
                try (ResultSet row = connection.createStatement().executeQuery("SELECT COUNT(*) FROM retention_job")) {
                    return row.getInt(1);
                }
            }));
        }
    }

    @Test
    void spendCountsTheLargerOfEstimateAndActualCost() throws Exception {
        try (LocalDatabase database = new LocalDatabase(folder.resolve("local.db"))) {
            UsageLedgerRepository ledger = new UsageLedgerRepository(database);
            // Both estimates use the first model route from the conservative built-in manifest.
            var route = BuiltInProviderManifest.conservative().models().getFirst();
            ledger.recordEstimate(new UsageEstimate("a-0", ProductId.STUDENT, route, "b", Map.of(), 5, 0, false)).join();
            ledger.recordEstimate(new UsageEstimate("a-1", ProductId.STUDENT, route, "b", Map.of(), 7, 0, false)).join();
            ledger.reconcile("a-0", 0).join();
            ledger.reconcile("a-1", 20).join();
            // The expected 25 is the larger cost for each request: a-0 has an estimate of 5 and an
            // actual cost of 0, so it counts 5; a-1 has an estimate of 7 and an actual cost of 20,
            // so it counts 20.
            assertEquals(25, ledger.currentSpendMinor(ProductId.STUDENT));
            // Reconciling an id that has no recorded estimate fails its future instead of creating
            // a new row.
            assertThrows(CompletionException.class, () -> ledger.reconcile("unknown", 1).join());
        }
    }
}
