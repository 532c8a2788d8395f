package cn.norlator.infrastructure.retention;

import cn.norlator.core.SecureProductPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Deletes generated files through the product path resolver only.
 *
 * <p>Callers supply a product-relative key; this class never receives host paths.</p>
 */
public final class FileRetentionDeletionPort implements RetentionDeletionPort {
    private final SecureProductPath paths;

    /**
     * @param productAssetRoot application asset root
     * @throws IOException when the root cannot be resolved
     */
    public FileRetentionDeletionPort(final Path productAssetRoot) throws IOException {
        // Every later deletion resolves through this resolver, so keys are interpreted relative to
        // this root only.
        this.paths = new SecureProductPath(productAssetRoot);
    }

    /** Idempotently deletes a product-relative path; null or blank paths are ignored. */
    @Override
    public void delete(final String relativePath) throws IOException {
        // Blank keys return before resolving, so they never reach the resolver and never delete
        // anything.
        if (relativePath == null || relativePath.isBlank()) {
            return;
        }
        // deleteIfExists makes a repeated call a no-op, so a retry after the file is already gone
        // still succeeds and lets the caller drop the metadata.
        Files.deleteIfExists(this.paths.resolve(relativePath));
    }
}
