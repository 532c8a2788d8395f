/*
 * Carries what routing needs for one call: capability, region, tier, priced quantities, budget
 * bucket, and the flags the gates and budget check read.
 */
package cn.norlator.core.provider;

import cn.norlator.core.ProductId;

import java.math.BigDecimal;
import java.util.Map;

public record ProviderRouteRequest(String operationId, ProductId product, ProviderCapability capability,
        ProviderRegion region, QualityTier qualityTier, Map<PricingUnit, BigDecimal> quantities,
        String budgetBucket, boolean remoteFeatureEnabled, boolean networkAvailable, boolean dataMinimized,
        boolean highCost, boolean explicitHighCostConfirmation, boolean protectedOperationAlreadyRunning) {
    public ProviderRouteRequest {
        // Map.copyOf gives the record its own unmodifiable map and throws on null keys or values.
        quantities = Map.copyOf(quantities);
    }

    /** A request that is not high-cost. */
    public ProviderRouteRequest(String operationId, ProductId product, ProviderCapability capability,
            ProviderRegion region, QualityTier qualityTier, Map<PricingUnit, BigDecimal> quantities,
            String budgetBucket, boolean remoteFeatureEnabled, boolean networkAvailable, boolean dataMinimized,
            boolean explicitHighCostConfirmation, boolean protectedOperationAlreadyRunning) {
        // Passes false for highCost. The other twelve values pass through in their declared order.
        this(operationId, product, capability, region, qualityTier, quantities, budgetBucket,
                remoteFeatureEnabled, networkAvailable, dataMinimized, false, explicitHighCostConfirmation,
                protectedOperationAlreadyRunning);
    }
}
