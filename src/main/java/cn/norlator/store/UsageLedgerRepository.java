/*
 * Ledger of remote spending, one row per attempt. recordEstimate inserts the estimate before a
 * call and reconcile later fills in the actual cost. Both queue on the LocalDatabase writer and
 * return its future without waiting, so the caller decides when to join. currentSpendMinor sums a
 * product's rows on the reader. A reconcile or spend read issued before the estimate's future
 * completes will not see that estimate.
 */
package cn.norlator.store;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.UsageEstimate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

/** Records the estimated and actual cost of every remote attempt. */
public final class UsageLedgerRepository {
    private final LocalDatabase database;

    public UsageLedgerRepository(LocalDatabase database) {
        this.database = database;
    }

    public CompletableFuture<Void> recordEstimate(UsageEstimate estimate) {
        // The future is not joined here. Join it before reconciling the same attempt or reading
        // spend that must include it.
        return database.write(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO usage_ledger(attempt_id, product, provider, model, currency, budget_bucket,
                        estimate_minor, manifest_version, protected_operation)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                insert.setString(1, estimate.attemptId());
                insert.setString(2, estimate.product().name());
                insert.setString(3, estimate.route().provider().name());
                insert.setString(4, estimate.route().model());
                insert.setString(5, estimate.route().currency().getCurrencyCode());
                insert.setString(6, estimate.budgetBucket());
                insert.setLong(7, estimate.estimateMinor());
                insert.setLong(8, estimate.manifestVersion());
                insert.setBoolean(9, estimate.protectedOperation());
                insert.executeUpdate();
            }
            return null;
        });
    }

    /** Fails the future for an attempt that was never recorded. */
    public CompletableFuture<Void> reconcile(String attemptId, long actualCostMinor) {
        return database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE usage_ledger SET actual_cost_minor = ? WHERE attempt_id = ?")) {
                update.setLong(1, actualCostMinor);
                update.setString(2, attemptId);
                // Zero updated rows means the attempt was never recorded. The throw rolls back the
                // write and fails the future.
                if (update.executeUpdate() != 1) {
                    throw new SQLException("usage attempt is unknown");
                }
            }
            return null;
        });
    }

    /**
     * Each attempt counts with the larger of its estimate and its actual cost, so an attempt whose
     * provider reported less, or nothing yet, still counts its estimate.
     */
    public long currentSpendMinor(ProductId product) throws SQLException {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT COALESCE(SUM(MAX(estimate_minor, COALESCE(actual_cost_minor, 0))), 0)
                    FROM usage_ledger WHERE product = ?
                    """)) {
                query.setString(1, product.name());
                try (ResultSet row = query.executeQuery()) {
                    // An aggregate query always returns exactly one row, so next() is not checked.
                    row.next();
                    return row.getLong(1);
                }
            }
        });
    }
}
