package cn.norlator.core.budget;

import cn.norlator.core.ProductId;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderModel;

import java.math.BigDecimal;
import java.util.Map;

/** The estimated cost of one routing attempt, recorded before the provider is called. */
public record UsageEstimate(String attemptId, ProductId product, ProviderModel route, String budgetBucket,
        Map<PricingUnit, BigDecimal> quantities, long estimateMinor, long manifestVersion,
        boolean protectedOperation) {
    public UsageEstimate {
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null map, key
        // or value.
        quantities = Map.copyOf(quantities);
    }
}
