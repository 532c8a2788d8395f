package cn.norlator.core.budget;

/** Whether a remote call may spend; the message is safe to show the user. */
public record BudgetDecision(boolean allowed, String safeMessage) {
}
