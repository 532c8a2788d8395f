/*
 * Carries only an operation id, capability, chosen model and payload hash to an adapter; the
 * payload itself is not a field.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderModel;

public record MinimizedProviderRequest(String operationId,
                                       ProviderCapability capability,
                                       ProviderModel route,
                                       String payloadHash) {
}
