/*
 * Keeps the active provider manifest, starting from a verified cached copy when one exists and
 * otherwise from the built-in one, and replaces it only with fetched manifests that pass
 * verification. Reads and refreshes are synchronized, so callers never see half an update.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.ProviderManifest;

import java.util.Objects;
import java.util.Optional;

public final class ProviderManifestManager {
    private final ProviderManifest builtIn;
    private final ProviderManifestVerifier verifier;
    private final ManifestCache cache;
    private ProviderManifest current;

    public ProviderManifestManager(
            ProviderManifest builtIn, ProviderManifestVerifier verifier, ManifestCache cache) {
        this.builtIn = builtIn; this.verifier = verifier; this.cache = cache;
        // A cached manifest older than the built-in version, or one that fails verification, maps
        // to null and is filtered out, which leaves the built-in manifest.
        this.current = cache.load()
                .map(candidate -> verifyOrNull(candidate, builtIn.version()))
                .filter(Objects::nonNull)
                .orElse(builtIn);
    }

    public synchronized ProviderManifest current() { return current; }

    public synchronized ProviderManifest refresh(ManifestFetcher fetcher) {
        try {
            Optional<SignedManifest> candidate = fetcher.fetch();
            if (candidate.isEmpty()) { return current; }
            // Passing the current version as the minimum lets an equal version through but rejects
            // an older one.
            ProviderManifest verified = verifier.verify(candidate.get(), current.version());
            // The save comes before the assignment, so a failed save leaves current unchanged.
            cache.saveAtomically(candidate.get());
            current = verified;
        } catch (Exception ignored) {
            // Tampered, expired, rolled-back, or unavailable metadata is ignored.
        }
        return current;
    }

    private ProviderManifest verifyOrNull(SignedManifest candidate, long minimumVersion) {
        try { return verifier.verify(candidate, minimumVersion); }
        catch (ManifestVerificationException invalid) { return null; }
    }
}
