package cn.norlator.infrastructure.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.norlator.core.ProductId;
import cn.norlator.core.budget.UsageEstimate;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderManifest;
import cn.norlator.core.provider.ProviderRouteResult;
import cn.norlator.core.provider.ProviderRouteStatus;
import cn.norlator.store.LocalDatabase;
import cn.norlator.store.UsageLedgerRepository;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderJobsTest {
    @TempDir Path folder;
    private final Clock clock = Clock.systemUTC();
    private final ProviderManifestCodec codec = new ProviderManifestCodec();

    @Test
    void managerTakesAndCachesOnlyASignedCurrentNewerManifest() throws Exception {
        // A fresh Ed25519 pair per test; only verifiers built on this public key accept the
        // manifests signed by sign().
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        ProviderManifestVerifier verifier = new ProviderManifestVerifier(keys.getPublic(), codec, clock, "0.1.0");
        ProviderManifestManager manager = new ProviderManifestManager(BuiltInProviderManifest.conservative(),
                verifier, new ManifestCache(folder));
        Instant now = Instant.now();
        // refresh returns the manifest in effect afterwards: a signed version 5 expiring in 30
        // days replaces the built-in one.
        assertEquals(5, manager.refresh(() -> Optional.of(sign(keys, 5, now.plus(Duration.ofDays(30))))).version());
        // A new manager on the same folder starts at version 5, so an accepted manifest is written
        // to ManifestCache.
        assertEquals(5, new ProviderManifestManager(BuiltInProviderManifest.conservative(), verifier,
                new ManifestCache(folder)).current().version());

        SignedManifest newer = sign(keys, 6, now.plus(Duration.ofDays(30)));
        byte[] tampered = newer.payload();
        // Flipping one bit after signing must fail verification, so version 5 stays in effect.
        tampered[tampered.length - 2] ^= 1;
        assertEquals(5, manager.refresh(() -> Optional.of(new SignedManifest(tampered, newer.signature()))).version());
        // Newer but expired one second ago, so version 7 is refused.
        assertEquals(5, manager.refresh(() -> Optional.of(sign(keys, 7, now.minusSeconds(1)))).version());
        // Signed and current but older than version 5, so it does not replace it.
        assertEquals(5, manager.refresh(() -> Optional.of(sign(keys, 4, now.plus(Duration.ofDays(30))))).version());

        ProviderManifestManager builtIn = new ProviderManifestManager(BuiltInProviderManifest.conservative(),
                new ProviderManifestVerifier(BuiltInProviderManifest.publicKey(), codec, clock, "0.1.0"),
                new ManifestCache(folder));
        // Under the built-in public key the cached version 5 is not taken, and the built-in
        // version 0 stays.
        assertEquals(0, builtIn.current().version());
        // A manifest signed by the test key is refused by the built-in key.
        assertEquals(0, builtIn.refresh(() -> Optional.of(sign(keys, 8, now.plus(Duration.ofDays(30))))).version());
    }

    @Test
    void fakeGatewayRoutesCountsAndStopsAtTheBudget() throws Exception {
        try (LocalDatabase database = new LocalDatabase(folder.resolve("local.db"))) {
            FakeProviderGateway gateway = new FakeProviderGateway(database, folder.resolve("cache"), clock);
            UsageLedgerRepository ledger = new UsageLedgerRepository(database);
            ProviderRouteResult executed = gateway.route("op-1", ProviderCapability.TEXT_TUTOR, "tutor", true);
            assertEquals(ProviderRouteStatus.EXECUTED, executed.status());
            assertEquals(ProviderId.DASHSCOPE, executed.route().orElseThrow().provider());
            assertEquals(1, gateway.invocationCount(ProviderCapability.TEXT_TUTOR));
            assertEquals(5, ledger.currentSpendMinor(ProductId.STUDENT));

            assertEquals(ProviderRouteStatus.LOCAL_ONLY_DEGRADED,
                    gateway.route("op-2", ProviderCapability.TEXT_TUTOR, "tutor", false).status());
            ledger.recordEstimate(new UsageEstimate("earlier", ProductId.STUDENT, executed.route().orElseThrow(),
                    "tutor", Map.of(), 5_000, 0, false)).join();
            assertEquals(ProviderRouteStatus.BLOCKED,
                    gateway.route("op-3", ProviderCapability.TEXT_TUTOR, "tutor", true).status());
            assertEquals(1, gateway.invocationCount(ProviderCapability.TEXT_TUTOR));
        }
    }

    /**
     * Issued 60 seconds in the past so it is already valid; "0.1.0" matches the version given to
     * the verifiers.
     */
    private SignedManifest sign(KeyPair keys, long version, Instant expiresAt) throws Exception {
        ProviderManifest conservative = BuiltInProviderManifest.conservative();
        byte[] payload = codec.encode(new ProviderManifest(1, version, Instant.now().minusSeconds(60), expiresAt,
                "0.1.0", conservative.models()));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return new SignedManifest(payload, signer.sign());
    }
}
