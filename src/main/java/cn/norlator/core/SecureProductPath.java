package cn.norlator.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Resolves product-relative keys under one root and refuses any key that would leave it. */
public final class SecureProductPath {
    private final Path root;

    public SecureProductPath(Path root) throws IOException {
        // Normalizing the root too means the startsWith check compares normalized paths on both
        // sides.
        this.root = root.toAbsolutePath().normalize();
        // Creates any missing parents; an existing root is kept as it is.
        Files.createDirectories(this.root);
    }

    /**
     * "." is the root itself. Null, blank and absolute keys, and keys such as "../x" that
     * normalize outside the root, are refused.
     */
    public Path resolve(String relative) {
        if (relative == null || relative.isBlank()) {
            throw new SecurityException("product path is required");
        }
        Path candidate = Path.of(relative);
        // A root component also covers drive-relative Windows forms such as "C:x".
        if (candidate.isAbsolute() || candidate.getRoot() != null) {
            throw new SecurityException("product path must be relative");
        }
        Path resolved = root.resolve(candidate).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as "rootx" does not
        // pass.
        if (!resolved.startsWith(root)) {
            throw new SecurityException("product path escaped its root");
        }
        return resolved;
    }
}
