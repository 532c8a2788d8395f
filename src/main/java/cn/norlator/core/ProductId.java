package cn.norlator.core;

/** The products that share this infrastructure layer. */
public enum ProductId {
    /**
     * BudgetProfile.forProduct switches over every constant with no default, so a new product
     * needs a case there.
     */
    STUDENT
}
