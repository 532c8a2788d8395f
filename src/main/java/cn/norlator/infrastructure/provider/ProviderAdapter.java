/*
 * Binds a provider id to an invoke call that may throw.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.ProviderId;

public interface ProviderAdapter {
    ProviderId provider();
    ProviderAdapterResponse invoke(MinimizedProviderRequest request) throws Exception;
}
