/*
 * The outcome status carried by each ProviderRouteResult.
 */
package cn.norlator.core.provider;

public enum ProviderRouteStatus {
    EXECUTED, BLOCKED, LOCAL_ONLY_DEGRADED
}
