package cn.norlator.core.provider;

import cn.norlator.core.budget.BudgetDecision;

import java.util.List;
import java.util.Optional;

/** The outcome of one routing request; gates lists those passed before it stopped. */
public record ProviderRouteResult(ProviderRouteStatus status, Optional<ProviderModel> route,
        Optional<BudgetDecision> budget, List<ProviderGate> gates, String reason) {
    public ProviderRouteResult {
        // The copy fixes the reported gate list once the result is built.
        gates = List.copyOf(gates);
    }
}
