/*
 * Supplies the manifest built into the application and the Ed25519 public key used to check signed
 * manifests. publicKey parses the embedded Base64 X.509 key on each call. conservative builds a
 * fixed manifest whose two model entries share one capability set and one price table, differing
 * only in provider, model name and region.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderManifest;
import cn.norlator.core.provider.ProviderModel;
import cn.norlator.core.provider.ProviderRegion;
import cn.norlator.core.provider.QualityTier;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BuiltInProviderManifest {
    // Ed25519 public key in X.509 SubjectPublicKeyInfo Base64 form.
    private static final String ED25519_PUBLIC_KEY_X509 =
            "MCowBQYDK2VwAyEAixASnfjCVXx2G8IC9D5E8mW3azR7TYPQFF8f6E4qPpg=";

    /**
     * Both built-in models get this same set of seven capabilities.
     */
    private static final Set<ProviderCapability> CAPABILITIES = Set.of(
            ProviderCapability.TRANSCRIPTION, ProviderCapability.TRANSLATION,
            ProviderCapability.TEXT_TUTOR, ProviderCapability.SEARCH,
            ProviderCapability.OCR, ProviderCapability.EMBEDDING_PLACEHOLDER,
            ProviderCapability.PRICING);
    /**
     * Per-unit prices in minor currency units, shared by both models; four pricing units are
     * priced.
     */
    private static final Map<PricingUnit, Long> CONSERVATIVE_PRICES = Map.of(
            PricingUnit.INPUT_1K_TOKENS, 10L, PricingUnit.OUTPUT_1K_TOKENS, 30L,
            PricingUnit.AUDIO_MINUTE, 50L, PricingUnit.REQUEST, 5L);

    private BuiltInProviderManifest() {
    }

    public static PublicKey publicKey() {
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder()
                            .decode(ED25519_PUBLIC_KEY_X509)));
        } catch (Exception impossible) {
            throw new IllegalStateException(
                    "built-in manifest public key is invalid", impossible);
        }
    }

    public static ProviderManifest conservative() {
        Currency cny = Currency.getInstance("CNY");
        // Schema 1, version 0 and minimum app version "0.1.0", with fixed publication and expiry
        // instants. Both models are priced in Chinese yuan, including the one in the overseas
        // region.
        return new ProviderManifest(1, 0, Instant.parse("2026-09-01T00:00:00Z"),
                Instant.parse("2099-01-01T00:00:00Z"), "0.1.0", List.of(
                new ProviderModel(ProviderId.DASHSCOPE,
                        "dashscope-conservative", ProviderRegion.MAINLAND_CHINA,
                        QualityTier.STANDARD, cny, CAPABILITIES,
                        CONSERVATIVE_PRICES),
                new ProviderModel(ProviderId.OPENAI,
                        "openai-conservative", ProviderRegion.OVERSEAS,
                        QualityTier.STANDARD, cny, CAPABILITIES,
                        CONSERVATIVE_PRICES)));
    }
}
