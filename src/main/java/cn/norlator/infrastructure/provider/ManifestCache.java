/*
 * Persists one signed manifest as a two-line ASCII file, with the Base64 payload on the first line
 * and the Base64 signature on the second, and reads it back. load treats a missing, malformed or
 * undecodable file as no cache. saveAtomically writes a temporary file and moves it over the cache
 * file.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.SecureProductPath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

public final class ManifestCache {
    private final SecureProductPath paths;
    private final Path cacheFile;

    public ManifestCache(Path productCacheRoot) throws IOException {
        this.paths = new SecureProductPath(productCacheRoot);
        this.cacheFile = paths.resolve("provider-manifest.cache");
    }

    public Optional<SignedManifest> load() {
        if (!Files.isRegularFile(cacheFile)) {
            return Optional.empty();
        }
        try {
            // split drops trailing empty strings, so a file that ends with a newline still yields
            // two lines.
            String[] lines = Files.readString(cacheFile, StandardCharsets.US_ASCII)
                    .split("\\n");
            if (lines.length != 2) {
                return Optional.empty();
            }
            return Optional.of(new SignedManifest(Base64.getDecoder().decode(lines[0]),
                    Base64.getDecoder().decode(lines[1])));
        } catch (Exception invalid) {
            // A corrupt cache is treated as absent.
            return Optional.empty();
        }
    }

    public void saveAtomically(SignedManifest manifest) throws IOException {
        // A random temporary name keeps concurrent saves from writing into the same file.
        Path temporary = paths.resolve("provider-manifest-" + UUID.randomUUID()
                + ".tmp");
        String encoded = Base64.getEncoder().encodeToString(manifest.payload())
                + '\n' + Base64.getEncoder().encodeToString(manifest.signature());
        Files.writeString(temporary, encoded, StandardCharsets.US_ASCII);
        try {
            Files.move(temporary, cacheFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Falls back to a plain replacing move on file systems that do not support atomic
            // moves.
            Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file if a move failed; after a successful move it is already
            // gone and this does nothing.
            Files.deleteIfExists(temporary);
        }
    }
}
