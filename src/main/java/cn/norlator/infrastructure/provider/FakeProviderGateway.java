/*
 * Assembles a ProviderRouter over the built-in manifest, the local usage ledger and the budget
 * policy, with a secret store that returns a fixed value and adapters that only count calls. The
 * constructor builds the manifest manager from the built-in manifest, its public key and a cache
 * under cacheRoot. route sends a fixed-shape student request for one capability through the
 * router. invocationCount reports how many times the adapters were reached for each capability,
 * returning 0 for a capability never reached.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.BudgetPolicy;
import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderRegion;
import cn.norlator.core.provider.ProviderRouteRequest;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.QualityTier;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretStoreHealth;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.core.security.SecretValue;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.UsageLedgerRepository;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Clock;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public final class FakeProviderGateway {
    private final ProviderRouter router;
    /**
     * Call counts per capability; an entry is created on the first invocation for that capability.
     */
    private final Map<ProviderCapability, AtomicInteger> invocations =
            new EnumMap<>(ProviderCapability.class);

    public FakeProviderGateway(LocalDatabase database, Path cacheRoot,
                               Clock clock) throws Exception {
        // The verifier gets the same "0.1.0" app version that the built-in manifest lists as its
        // minimum.
        ProviderManifestManager manifests = new ProviderManifestManager(
                BuiltInProviderManifest.conservative(),
                new ProviderManifestVerifier(BuiltInProviderManifest.publicKey(),
                        new ProviderManifestCodec(), clock, "0.1.0"),
                new ManifestCache(cacheRoot));
        SecretTarget dashscope = new SecretTarget("AcademicHubFake",
                ProductId.STUDENT, "dashscope", "fake");
        SecretTarget openai = new SecretTarget("AcademicHubFake",
                ProductId.STUDENT, "openai", "fake");
        // The store holds both targets, so secret reads succeed for either provider.
        SecretStore secrets = new FakeSecretStore(List.of(dashscope, openai));
        router = new ProviderRouter(manifests, new UsageLedgerRepository(database),
                new BudgetPolicy(), secrets,
                Map.of(ProviderId.DASHSCOPE, dashscope, ProviderId.OPENAI, openai),
                List.of(adapter(ProviderId.DASHSCOPE), adapter(ProviderId.OPENAI)));
    }

    public ProviderRouteResult route(String operationId, ProviderCapability capability,
                                     String budgetBucket,
                                     boolean featureEnabled) {
        // Every request is for the student product in the mainland region at the standard tier,
        // priced as one REQUEST unit. Only the operation id, capability, budget bucket and feature
        // flag vary between calls.
        return router.route(new ProviderRouteRequest(operationId,
                ProductId.STUDENT, capability, ProviderRegion.MAINLAND_CHINA,
                QualityTier.STANDARD, Map.of(PricingUnit.REQUEST, BigDecimal.ONE),
                budgetBucket, featureEnabled, true, true, true, false));
    }

    public int invocationCount(ProviderCapability capability) {
        AtomicInteger count = invocations.get(capability);
        return count == null ? 0 : count.get();
    }

    private ProviderAdapter adapter(ProviderId provider) {
        return new ProviderAdapter() {
            @Override
            public ProviderId provider() {
                return provider;
            }

            @Override
            public ProviderAdapterResponse invoke(MinimizedProviderRequest request) {
                // The count rises only inside invoke, so a route that never reaches an adapter
                // leaves it unchanged.
                invocations.computeIfAbsent(request.capability(),
                        ignored -> new AtomicInteger()).incrementAndGet();
                // The id matches the opaque-id pattern, and zero passes the non-negative cost
                // check in ProviderAdapterResponse.
                return new ProviderAdapterResponse("fake-request", 0);
            }
        };
    }

    private static final class FakeSecretStore implements SecretStore {
        private final List<SecretTarget> targets;

        private FakeSecretStore(List<SecretTarget> targets) {
            this.targets = List.copyOf(targets);
        }

        @Override
        public SecretStoreHealth health() {
            return SecretStoreHealth.healthy();
        }

        @Override
        public void write(SecretTarget target, SecretValue secret) {
            // Writes are refused outright, and delete reports that nothing was removed.
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<SecretValue> read(SecretTarget target) {
            // Every known target reads the same fixed secret; any other target reads as absent.
            return targets.contains(target)
                    ? Optional.of(new SecretValue("test-only-fake".toCharArray()))
                    : Optional.empty();
        }

        public boolean delete(SecretTarget target) {
            return false;
        }
    }
}
