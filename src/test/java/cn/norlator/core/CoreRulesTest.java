package cn.norlator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.budget.BudgetPolicy;
import cn.norlator.core.budget.BudgetProfile;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderModel;
import cn.norlator.core.provider.ProviderRegion;
import cn.norlator.core.provider.QualityTier;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Currency;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {
    @TempDir Path folder;

    @Test
    void productPathRefusesKeysOutsideItsRoot() throws Exception {
        SecureProductPath paths = new SecureProductPath(folder.resolve("root"));
        assertEquals(folder.resolve("root").toAbsolutePath(), paths.resolve("."));
        assertEquals(folder.resolve("root/a/b.txt").toAbsolutePath(), paths.resolve("a/./b.txt"));
        for (String refused : new String[] {null, " ", "/etc/passwd", "../outside", "a/../../outside"}) {
            assertThrows(SecurityException.class, () -> paths.resolve(refused), String.valueOf(refused));
        }
    }

    @Test
    void estimateRoundsUpAndRefusesAnUnpricedUnit() {
        ProviderModel model = new ProviderModel(ProviderId.DASHSCOPE, "m", ProviderRegion.MAINLAND_CHINA,
                QualityTier.STANDARD, Currency.getInstance("CNY"), Set.of(),
                Map.of(PricingUnit.REQUEST, 5L, PricingUnit.INPUT_1K_TOKENS, 10L));
        assertEquals(16, model.estimateMinor(Map.of(
                PricingUnit.REQUEST, BigDecimal.ONE, PricingUnit.INPUT_1K_TOKENS, new BigDecimal("1.01"))));
        assertThrows(IllegalArgumentException.class,
                () -> model.estimateMinor(Map.of(PricingUnit.AUDIO_MINUTE, BigDecimal.ONE)));
    }

    @Test
    void budgetRefusesPastHardLimitAndPastSoftLimitUnlessProtected() {
        BudgetPolicy policy = new BudgetPolicy();
        BudgetProfile profile = BudgetProfile.forProduct(ProductId.STUDENT);
        long soft = profile.softLimitMinor();
        assertTrue(policy.evaluate(profile, soft - 10, 10, true, false).allowed());
        assertFalse(policy.evaluate(profile, profile.hardLimitMinor(), 1, false, true).allowed());
        assertFalse(policy.evaluate(profile, soft, 1, false, false).allowed());
        assertFalse(policy.evaluate(profile, soft, 1, true, true).allowed());
        assertTrue(policy.evaluate(profile, soft, 1, false, true).allowed());
    }
}
