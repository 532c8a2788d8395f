/*
 * Holds a provider's request id and actual cost in minor units. Ids that are not 1 to 120 letters,
 * digits, dots, underscores or hyphens are rejected, as are negative costs.
 */
package cn.norlator.infrastructure.provider;

public record ProviderAdapterResponse(String providerRequestId,
                                      long actualCostMinor) {
    public ProviderAdapterResponse {
        if (providerRequestId == null
                || !providerRequestId.matches("[A-Za-z0-9._-]{1,120}")) {
            throw new IllegalArgumentException("provider request id must be opaque");
        }
        if (actualCostMinor < 0) {
            throw new IllegalArgumentException("actual cost must not be negative");
        }
    }
}
