package cn.norlator.core.budget;

import cn.norlator.core.ProductId;

import java.util.Currency;

/** A product's remote spending limits, in minor units of its currency. */
public record BudgetProfile(ProductId product, Currency currency, long softLimitMinor, long hardLimitMinor) {
    /** The student product is budgeted in CNY, the currency of the built-in manifest. */
    public static BudgetProfile forProduct(ProductId product) {
        return switch (product) {
            // With two minor digits for CNY, these are 30.00 and 50.00 yuan.
            case STUDENT -> new BudgetProfile(product, Currency.getInstance("CNY"), 3_000, 5_000);
        };
    }
}
