package cn.norlator.core.provider;

/** The routing gates in the order the router passes them. */
public enum ProviderGate {
    /**
     * Keep the constants in the router's pass order, which the type comment documents.
     */
    FEATURE_ENABLED, NETWORK_REGION_CAPABILITY, BUDGET, DATA_MINIMIZATION, USER_CONFIRMATION,
    SYSTEM_CREDENTIAL, ADAPTER
}
