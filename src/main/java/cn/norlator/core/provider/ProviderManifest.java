package cn.norlator.core.provider;

import java.time.Instant;
import java.util.List;

/** The signed list of provider models and prices that routing may use. */
public record ProviderManifest(int schemaVersion, long version, Instant publishedAt, Instant expiresAt,
        String minimumAppVersion, List<ProviderModel> models) {
    public ProviderManifest {
        // The copy keeps later edits to the caller's list out of the manifest and keeps model
        // order.
        models = List.copyOf(models);
    }

    /** The models of the region that offer the capability, in manifest order. */
    public List<ProviderModel> candidates(ProviderRegion region, ProviderCapability capability) {
        // An empty list means no model in that region offers the capability. Quality tier is not
        // filtered here.
        return models.stream()
                .filter(model -> model.region() == region && model.capabilities().contains(capability))
                .toList();
    }
}
