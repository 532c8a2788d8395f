/*
 * A source of a signed manifest that may return empty or throw.
 */
package cn.norlator.infrastructure.provider;

import java.util.Optional;

@FunctionalInterface
public interface ManifestFetcher {
    Optional<SignedManifest> fetch() throws Exception;
}
