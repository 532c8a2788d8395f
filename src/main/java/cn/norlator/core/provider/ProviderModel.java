package cn.norlator.core.provider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Map;
import java.util.Set;

/** One provider model with its unit prices in minor units of its currency. */
public record ProviderModel(ProviderId provider, String model, ProviderRegion region, QualityTier qualityTier,
        Currency currency, Set<ProviderCapability> capabilities, Map<PricingUnit, Long> unitPricesMinor) {
    public ProviderModel {
        // Unmodifiable copies, so a model's capabilities and prices cannot change after
        // construction.
        capabilities = Set.copyOf(capabilities);
        unitPricesMinor = Map.copyOf(unitPricesMinor);
    }

    /**
     * Sums quantity times unit price and rounds up, so 0.2 requests at 5 cost 1, never 0. A
     * quantity in a unit this model has no price for is refused rather than counted as free.
     */
    public long estimateMinor(Map<PricingUnit, BigDecimal> quantities) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<PricingUnit, BigDecimal> quantity : quantities.entrySet()) {
            Long price = unitPricesMinor.get(quantity.getKey());
            // A missing price is refused; counting it as free would understate the estimate.
            if (price == null) {
                throw new IllegalArgumentException("model has no price for " + quantity.getKey());
            }
            total = total.add(quantity.getValue().multiply(BigDecimal.valueOf(price)));
        }
        // 1.5 units at 3 plus 0.2 requests at 5 gives 4.5 + 1.0 = 5.5, charged as 6. An empty map
        // costs 0. longValueExact throws if the total does not fit in a long.
        return total.setScale(0, RoundingMode.CEILING).longValueExact();
    }
}
