/*
 * Keeps a database registry of generated files with expiries computed by the retention policy, and
 * deletes those files once they are due. register stores one asset row and its index keys in a
 * single write and returns that write's future. runDue and deleteEarly first read the asset rows.
 * They then call the deletion port for each file and remove the row only after the port returns. A
 * failed deletion is counted on the row instead. Every query and row is scoped to the policy's
 * product. The private writers block on their write with join, so runDue and deleteEarly finish
 * synchronously.
 */
package cn.norlator.infrastructure.retention;

import cn.norlator.core.retention.RetentionDataClass;
import cn.norlator.core.retention.RetentionPolicy;
import cn.norlator.store.LocalDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Registry and idempotent deletion coordinator for Retained Assets.
 *
 * <p>The service persists a product-relative key, never a host path. Metadata is removed only after
 * the file deletion operation returns; a failed deletion is recorded on the asset so the next pass
 * can retry it.</p>
 */
public final class RetentionService {
    /** Always nine fraction digits, so stored expiries and cutoffs compare correctly as strings. */
    private static final DateTimeFormatter FIXED_WIDTH =
            new DateTimeFormatterBuilder().appendInstant(9).toFormatter();

    private final LocalDatabase database;
    private final RetentionPolicy policy;
    private final RetentionDeletionPort deletionPort;
    private final Clock clock;

    public RetentionService(
            final LocalDatabase database,
            final RetentionPolicy policy,
            final RetentionDeletionPort deletionPort,
            final Clock clock) {
        this.database = database;
        this.policy = policy;
        this.deletionPort = deletionPort;
        this.clock = clock;
    }

    /** Persists one Retained Asset and its index keys. */
    public CompletableFuture<Void> register(
            final String assetId,
            final RetentionDataClass dataClass,
            final String relativePath,
            final Instant createdAt,
            final List<String> indexKeys) {
        // A class with no expiry stores null here, and runDue then never selects the asset,
        // because its query requires expires_at IS NOT NULL.
        final Instant expiresAt = this.policy.expiry(dataClass, createdAt).orElse(null);
        return this.database.write(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO retained_asset(id, product, data_class, relative_path, created_at, expires_at)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """)) {
                insert.setString(1, opaque(assetId));
                insert.setString(2, this.policy.product().name());
                insert.setString(3, dataClass.name());
                insert.setString(4, relativePath);
                insert.setString(5, createdAt.toString());
                // An instant that falls on a whole second is still written with nine zero fraction
                // digits. Every stored expiry therefore has the same length as the cutoff, so
                // string order matches time order.
                insert.setString(6, expiresAt == null ? null : FIXED_WIDTH.format(expiresAt));
                insert.executeUpdate();
            }
            // The index keys are written in the same callback as the asset row, using the asset id
            // that was already checked by opaque. An empty key list runs an empty batch.
            try (PreparedStatement index = connection.prepareStatement(
                    "INSERT INTO retained_asset_index(asset_id, index_key) VALUES (?, ?)")) {
                for (final String indexKey : indexKeys) {
                    index.setString(1, assetId);
                    index.setString(2, opaque(indexKey));
                    index.addBatch();
                }
                index.executeBatch();
            }
            return null;
        });
    }

    /** Runs the startup compensation pass using this service's clock. */
    public RetentionRunResult runStartupCompensation() throws Exception {
        // The cutoff is the clock's current instant, so every asset whose expiry is at or before
        // now is due.
        return runDue(Instant.now(this.clock));
    }

    /**
     * Deletes every due relative Retained Asset site and removes metadata only for a successful
     * file result. Calling it again after a partial failure performs the remaining attempts.
     */
    public RetentionRunResult runDue(final Instant cutoff) throws Exception {
        // The whole due list is read before any deletion, so file deletions and metadata writes
        // happen outside this read callback.
        final List<DueAsset> due = this.database.read(connection -> {
            final List<DueAsset> assets = new ArrayList<>();
            // Ordering by expiry and then by id gives each pass the same attempt order for the
            // same data.
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT id, relative_path FROM retained_asset
                    WHERE product = ? AND expires_at IS NOT NULL AND expires_at <= ?
                    ORDER BY expires_at, id
                    """)) {
                query.setString(1, this.policy.product().name());
                // Instants are compared as ISO-8601 strings, which works because expiries and the
                // cutoff both take the fixed-width form.
                query.setString(2, FIXED_WIDTH.format(cutoff));
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) {
                        assets.add(new DueAsset(rows.getString(1), rows.getString(2)));
                    }
                }
            }
            return assets;
        });

        int deleted = 0;
        int failed = 0;
        for (final DueAsset asset : due) {
            try {
                // The file is deleted before the row. If the metadata delete then fails, the asset
                // is counted as failed. The next pass calls the port again, which must be
                // idempotent, and then removes the row.
                this.deletionPort.delete(asset.relativePath());
                // Adds the number of affected rows, so a row that is already gone adds 0.
                deleted += this.deleteMetadata(asset.id());
            } catch (final Exception failure) {
                failed++;
                // Only the exception's simple class name is stored, and it must pass opaque like
                // any identifier.
                this.recordFailure(asset.id(), failure.getClass().getSimpleName());
            }
        }
        // One job row is written per pass, even when nothing was due. In that case the counts are
        // 0 and 0 and the status is COMPLETE.
        this.recordJob(cutoff, deleted, failed);
        return new RetentionRunResult(deleted, failed);
    }

    /** Deletes one known site immediately. Repeating the call is safe. */
    public int deleteEarly(final String assetId) throws Exception {
        // The lookup ignores expiry. An unknown id, or an id that belongs to another product,
        // returns 0 without calling the port.
        final DueAsset asset = this.database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement(
                    "SELECT id, relative_path FROM retained_asset WHERE id = ? AND product = ?")) {
                query.setString(1, opaque(assetId));
                query.setString(2, this.policy.product().name());
                try (ResultSet row = query.executeQuery()) {
                    return row.next() ? new DueAsset(row.getString(1), row.getString(2)) : null;
                }
            }
        });
        if (asset == null) {
            return 0;
        }
        // A failure here goes straight to the caller and, unlike runDue, is not recorded on the
        // asset.
        this.deletionPort.delete(asset.relativePath());
        return this.deleteMetadata(asset.id());
    }

    private int deleteMetadata(final String assetId) {
        return this.database.write(connection -> {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM retained_asset WHERE id = ?")) {
                delete.setString(1, assetId);
                return delete.executeUpdate();
            }
        }).join();
    }

    /**
     * Each failed pass raises delete_attempts by one and overwrites last_error_code with the
     * latest code.
     */
    private void recordFailure(final String assetId, final String safeCode) {
        this.database.write(connection -> {
            try (PreparedStatement update = connection.prepareStatement("""
                    UPDATE retained_asset SET delete_attempts = delete_attempts + 1, last_error_code = ? WHERE id = ?
                    """)) {
                update.setString(1, opaque(safeCode));
                update.setString(2, assetId);
                update.executeUpdate();
            }
            return null;
        }).join();
    }

    private void recordJob(final Instant cutoff, final int deleted, final int failed) {
        this.database.write(connection -> {
            final String jobId = "retention-" + UUID.randomUUID();
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO retention_job(
                        id, policy_version, data_class, cutoff_at, status,
                        irreversible_delete_count, attempt_count, safe_error_code, completed_at
                    ) VALUES (?, ?, 'ALL', ?, ?, ?, ?, ?, ?)
                    """)) {
                insert.setString(1, jobId);
                insert.setString(2, this.policy.version());
                insert.setString(3, cutoff.toString());
                // For example, 3 deletions and 1 failure give RETRY_REQUIRED, a delete count of 3,
                // an attempt count of 4 and the error code DELETE_FAILED.
                insert.setString(4, failed == 0 ? "COMPLETE" : "RETRY_REQUIRED");
                insert.setInt(5, deleted);
                // The attempt count is derived as deleted plus failed, so it counts assets only
                // while each deletion removes exactly one row.
                insert.setInt(6, deleted + failed);
                insert.setString(7, failed == 0 ? null : "DELETE_FAILED");
                insert.setString(8, Instant.now(this.clock).toString());
                insert.executeUpdate();
            }
            return null;
        }).join();
    }

    private static String opaque(final String value) {
        // Accepts 1 to 160 characters drawn from ASCII letters, digits, dot, underscore and
        // hyphen, and throws for null or anything else.
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,160}")) {
            throw new IllegalArgumentException("identifier must be opaque ASCII");
        }
        return value;
    }

    /**
     * Holds the id and relative path read from one asset row, carried between the read and the
     * deletion steps.
     */
    private record DueAsset(String id, String relativePath) {
    }
}
