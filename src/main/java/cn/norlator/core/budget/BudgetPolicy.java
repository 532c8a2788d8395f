package cn.norlator.core.budget;

/** Checks one estimated remote call against a product's soft and hard limits. */
public final class BudgetPolicy {
    /**
     * Past the hard limit nothing runs. Past the soft limit only a protected operation that is
     * already running may finish, and only when it is not high-cost.
     */
    public BudgetDecision evaluate(BudgetProfile profile, long currentSpendMinor, long estimateMinor,
            boolean highCost, boolean protectedOperationAlreadyRunning) {
        // addExact throws ArithmeticException on overflow instead of wrapping to a small sum that
        // would pass.
        long projected = Math.addExact(currentSpendMinor, estimateMinor);
        if (projected > profile.hardLimitMinor()) {
            return new BudgetDecision(false, "the hard budget limit would be exceeded");
        }
        // With a soft limit of 3000 and a hard limit of 5000, spend 2900 plus estimate 200 gives
        // 3100. That passes only for a running protected call that is not high-cost. A projection
        // equal to a limit passes.
        if (projected > profile.softLimitMinor() && (highCost || !protectedOperationAlreadyRunning)) {
            return new BudgetDecision(false, "the soft budget limit is reached");
        }
        return new BudgetDecision(true, "within budget");
    }
}
