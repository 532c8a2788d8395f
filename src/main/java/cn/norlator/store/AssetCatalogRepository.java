/*
 * Keeps the blob, asset and content-part tables of the local database. findBlob reads a live blob
 * by hash on the shared reader connection. saveImported inserts a blob row and an asset row in one
 * write transaction. saveParts stores the parts and sets the asset to READY in one transaction.
 * markQuarantined and markProcessingFailed set the asset's final state. Every write joins its
 * future, so a failure reaches the caller as a CompletionException whose cause is the SQLException
 * or RuntimeException, and the transaction has already been rolled back.
 */
package cn.norlator.store;

import cn.norlator.core.student.AssetBlob;
import cn.norlator.core.student.ContentPart;
import cn.norlator.core.student.LearningAsset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Optional;

/**
 * The catalog of encrypted blobs, imported assets and their content parts. Every change waits for
 * its write, so it is stored when the method returns.
 */
public final class AssetCatalogRepository {
    private final LocalDatabase database;

    public AssetCatalogRepository(LocalDatabase database) {
        this.database = database;
    }

    /**
     * Rows marked deleted are skipped. The method returns the first row the query yields, or empty
     * when none match.
     */
    public Optional<AssetBlob> findBlob(String sha256) throws SQLException {
        return database.read(connection -> {
            try (PreparedStatement query = connection.prepareStatement("""
                    SELECT id, sha256, size, encrypted_relative_path, media_type, key_version, deleted
                    FROM asset_blob WHERE sha256 = ? AND deleted = 0
                    """)) {
                query.setString(1, sha256);
                try (ResultSet row = query.executeQuery()) {
                    // Columns are read by position, so this order must match the SELECT list. The
                    // deleted flag is read from its stored 0 or 1.
                    return row.next()
                            ? Optional.of(new AssetBlob(row.getString(1), row.getString(2), row.getLong(3),
                                    row.getString(4), row.getString(5), row.getInt(6), row.getBoolean(7)))
                            : Optional.empty();
                }
            }
        });
    }

    /** A blob that is already stored is reused, not inserted again. */
    public void saveImported(AssetBlob blob, LearningAsset asset) {
        // Both inserts share one transaction. If the asset insert fails, the blob insert is rolled
        // back with it.
        database.write(connection -> {
            // OR IGNORE skips a blob row that breaks a table constraint without raising an error,
            // and the row already stored stays as it is.
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT OR IGNORE INTO asset_blob(id, sha256, size, encrypted_relative_path, media_type,
                        key_version, deleted) VALUES (?, ?, ?, ?, ?, ?, ?)
                    """)) {
                insert.setString(1, blob.id());
                insert.setString(2, blob.sha256());
                insert.setLong(3, blob.size());
                insert.setString(4, blob.encryptedRelativePath());
                insert.setString(5, blob.mediaType());
                insert.setInt(6, blob.keyVersion());
                insert.setBoolean(7, blob.deleted());
                insert.executeUpdate();
            }
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO learning_asset(id, blob_id, course_id, source_kind, stable_source_id, title,
                        media_type, original_file_name, imported_at, expires_at, state, available)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                insert.setString(1, asset.id());
                // blob_id is taken from the blob argument, so a caller reusing a stored blob must
                // pass that blob's id.
                insert.setString(2, blob.id());
                insert.setString(3, asset.courseId());
                insert.setString(4, asset.sourceKind());
                insert.setString(5, asset.stableSourceId());
                insert.setString(6, asset.title());
                insert.setString(7, asset.mediaType());
                insert.setString(8, asset.originalFileName());
                // Instants are stored as ISO-8601 text by Instant.toString.
                insert.setString(9, asset.importedAt().toString());
                // A null expiry is stored as SQL NULL instead of failing on toString.
                insert.setString(10, asset.expiresAt() == null ? null : asset.expiresAt().toString());
                insert.setString(11, asset.state());
                insert.setBoolean(12, asset.available());
                insert.executeUpdate();
            }
            return null;
        }).join();
    }

    /** Saving the parts completes processing, so a queued asset becomes READY with them. */
    public void saveParts(String assetId, List<ContentPart> parts) {
        // The parts and the READY state commit together or not at all.
        database.write(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO content_part(id, asset_id, part_order, kind, language, text, locator,
                        embedding_ref, confidence) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """)) {
                for (ContentPart part : parts) {
                    insert.setString(1, part.id());
                    insert.setString(2, assetId);
                    insert.setInt(3, part.order());
                    insert.setString(4, part.kind());
                    insert.setString(5, part.language());
                    insert.setString(6, part.text());
                    insert.setString(7, part.locator());
                    insert.setString(8, part.embeddingRef());
                    // confidence is a nullable Double. Unboxing it into setDouble would throw, so
                    // null is written with an explicit REAL type.
                    if (part.confidence() == null) {
                        insert.setNull(9, Types.REAL);
                    } else {
                        insert.setDouble(9, part.confidence());
                    }
                    insert.addBatch();
                }
                insert.executeBatch();
            }
            // The update runs on the same connection before the commit in LocalDatabase.write, so
            // it joins the same transaction.
            return setState(connection, assetId, "READY", null);
        }).join();
    }

    public void markQuarantined(String assetId) {
        // error_code is set to NULL, as it is for READY. Only FAILED records a code.
        database.write(connection -> setState(connection, assetId, "QUARANTINED", null)).join();
    }

    public void markProcessingFailed(String assetId, String errorCode) {
        database.write(connection -> setState(connection, assetId, "FAILED", errorCode)).join();
    }

    /**
     * Returns Void so it fits LocalDatabase.Work. An unknown id updates no rows and raises no
     * error.
     */
    private static Void setState(Connection connection, String assetId, String state, String errorCode)
            throws SQLException {
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE learning_asset SET state = ?, error_code = ? WHERE id = ?")) {
            update.setString(1, state);
            update.setString(2, errorCode);
            update.setString(3, assetId);
            update.executeUpdate();
        }
        return null;
    }
}
