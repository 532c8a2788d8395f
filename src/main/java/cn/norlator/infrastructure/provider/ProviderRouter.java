/*
 * Picks a provider model for a request by passing it through a fixed series of gates (feature
 * switch, network and regional capability, budget, data minimization, user confirmation,
 * credential store) and then trying ranked candidates until one adapter call succeeds. Each passed
 * gate is appended to a list that every result carries, so the caller sees how far routing got. A
 * failed gate yields a local-only degraded result, or BLOCKED for budget and confirmation
 * refusals.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.budget.BudgetDecision;
import cn.norlator.core.budget.BudgetPolicy;
import cn.norlator.core.budget.BudgetProfile;
import cn.norlator.core.budget.UsageEstimate;
import cn.norlator.core.provider.ProviderGate;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderManifest;
import cn.norlator.core.provider.ProviderModel;
import cn.norlator.core.provider.ProviderRouteRequest;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.core.security.SecretStore;
import cn.norlator.core.security.SecretTarget;
import cn.norlator.store.UsageLedgerRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class ProviderRouter {
    private final ProviderManifestManager manifests;
    private final UsageLedgerRepository ledger;
    private final BudgetPolicy budgetPolicy;
    private final SecretStore secrets;
    private final Map<ProviderId, SecretTarget> credentialTargets;
    private final Map<ProviderId, ProviderAdapter> adapters;

    public ProviderRouter(
            ProviderManifestManager manifests, UsageLedgerRepository ledger, BudgetPolicy budgetPolicy,
            SecretStore secrets, Map<ProviderId, SecretTarget> credentialTargets,
            List<ProviderAdapter> adapters) {
        this.manifests = manifests; this.ledger = ledger; this.budgetPolicy = budgetPolicy;
        // Map.copyOf rejects null keys or values, and toUnmodifiableMap throws if two adapters
        // report the same provider.
        this.secrets = secrets; this.credentialTargets = Map.copyOf(credentialTargets);
        this.adapters = adapters.stream().collect(Collectors.toUnmodifiableMap(ProviderAdapter::provider, adapter -> adapter));
    }

    public ProviderRouteResult route(ProviderRouteRequest request) {
        List<ProviderGate> gates = new ArrayList<>();
        if (!request.remoteFeatureEnabled()) { return degraded(gates, "remote feature is disabled"); }
        gates.add(ProviderGate.FEATURE_ENABLED);
        // One manifest snapshot is read up front and supplies both the candidates and the version
        // recorded with each estimate.
        ProviderManifest manifest = manifests.current();
        if (!request.networkAvailable()) {
            return degraded(gates, "network is unavailable; local features continue");
        }
        List<ProviderModel> candidates = new ArrayList<>(
                manifest.candidates(request.region(), request.capability()));
        if (candidates.isEmpty()) {
            return degraded(gates, "no same-region provider capability is available");
        }
        // Sorting must come before taking the primary, because the budget check uses the first
        // element.
        candidates.sort(candidateOrder(request));
        gates.add(ProviderGate.NETWORK_REGION_CAPABILITY);

        BudgetProfile profile = BudgetProfile.forProduct(request.product());
        final long currentSpend;
        // Without a readable spend total the budget cannot be judged, so the route degrades
        // instead of calling out.
        try { currentSpend = ledger.currentSpendMinor(request.product()); }
        catch (Exception failure) {
            return degraded(gates, "usage ledger is unavailable; remote call is disabled");
        }
        // The budget is checked against the primary (best-ranked) candidate only,
        // which must share the product budget's currency.
        ProviderModel primary = candidates.getFirst();
        if (!primary.currency().equals(profile.currency())) {
            return degraded(gates, "route currency does not match the product budget");
        }
        long primaryEstimate = primary.estimateMinor(request.quantities());
        // The budget decision is computed once here, and the same decision is attached to any
        // later result, whichever candidate runs.
        BudgetDecision budget = budgetPolicy.evaluate(
                profile, currentSpend, primaryEstimate, request.highCost(),
                request.protectedOperationAlreadyRunning());
        if (!budget.allowed()) {
            return new ProviderRouteResult(ProviderRouteStatus.BLOCKED, Optional.empty(),
                    Optional.of(budget), gates, budget.safeMessage());
        }
        gates.add(ProviderGate.BUDGET);
        if (!request.dataMinimized()) {
            return degraded(gates, "data minimization was not confirmed"); }
        gates.add(ProviderGate.DATA_MINIMIZATION);
        if (request.highCost() && !request.explicitHighCostConfirmation()) {
            return new ProviderRouteResult(ProviderRouteStatus.BLOCKED, Optional.empty(),
                    Optional.of(budget), gates, "high-cost operation requires explicit confirmation");
        }
        gates.add(ProviderGate.USER_CONFIRMATION);
        if (!secrets.health().available()) {
            return degraded(gates, "system credential store is unavailable; remote features remain disabled");
        }
        gates.add(ProviderGate.SYSTEM_CREDENTIAL);

        int attempt = 0;
        for (ProviderModel candidate : candidates) {
            SecretTarget target = credentialTargets.get(candidate.provider());
            ProviderAdapter adapter = adapters.get(candidate.provider());
            // Candidates that lack a credential target, an adapter or a stored secret are skipped
            // without using up an attempt number.
            if (target == null || adapter == null || !secrets.exists(target)) { continue; }
            // Attempt ids count only real attempts: op7-route-0, then op7-route-1 if the first one
            // throws.
            String attemptId = request.operationId() + "-route-" + attempt++;
            long estimate = candidate.estimateMinor(request.quantities());
            try {
                // The estimate is recorded and awaited before the adapter is invoked, then
                // reconciled with the reported actual cost. Any exception moves on to the next
                // candidate, and an estimate already recorded for that attempt is not reconciled
                // here.
                ledger.recordEstimate(new UsageEstimate(attemptId, request.product(), candidate,
                        request.budgetBucket(), request.quantities(), estimate, manifest.version(),
                        request.protectedOperationAlreadyRunning())).join();
                ProviderAdapterResponse response = adapter.invoke(new MinimizedProviderRequest(
                        attemptId, request.capability(), candidate,
                        Integer.toHexString(request.operationId().hashCode())));
                ledger.reconcile(attemptId, response.actualCostMinor()).join();
                gates.add(ProviderGate.ADAPTER);
                return new ProviderRouteResult(ProviderRouteStatus.EXECUTED, Optional.of(candidate),
                        Optional.of(budget), gates, "fake provider route completed");
            } catch (Exception ignored) {
                // Try the next same-region candidate.
            }
        }
        return degraded(gates, "all same-region fake provider routes failed; local features continue");
    }

    /**
     * Orders by matching quality tier first, then by the region's preferred provider, then by
     * lowest estimate. A preferred model estimated at 500 comes before a non-preferred one at 300
     * when both match the tier.
     */
    private static Comparator<ProviderModel> candidateOrder(ProviderRouteRequest request) {
        ProviderId preferred = switch (request.region()) {
            case MAINLAND_CHINA -> ProviderId.DASHSCOPE;
            case OVERSEAS -> ProviderId.OPENAI;
        };
        return Comparator
                .comparing((ProviderModel model) -> model.qualityTier() == request.qualityTier()
                        ? 0 : 1)
                .thenComparing(model -> model.provider() == preferred ? 0 : 1)
                .thenComparingLong(model -> model.estimateMinor(request.quantities()));
    }

    /**
     * Degraded results carry no model and no budget decision, only the gates passed so far and a
     * reason.
     */
    private static ProviderRouteResult degraded(List<ProviderGate> gates, String reason) {
        return new ProviderRouteResult(ProviderRouteStatus.LOCAL_ONLY_DEGRADED, Optional.empty(),
                Optional.empty(), gates, reason);
    }
}
