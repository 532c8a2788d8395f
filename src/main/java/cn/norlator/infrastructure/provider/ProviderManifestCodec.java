/*
 * Converts a provider manifest to and from UTF-8 text made of key=value lines. encode writes the
 * header fields and model_count, then seven "model.<index>." lines per model, with capabilities
 * sorted by name and prices ordered by pricing unit, so equal manifests yield equal bytes. decode
 * gathers the lines into a map and rebuilds the manifest by key lookup, so line order does not
 * matter to it.
 */
package cn.norlator.infrastructure.provider;

import cn.norlator.core.provider.PricingUnit;
import cn.norlator.core.provider.ProviderCapability;
import cn.norlator.core.provider.ProviderId;
import cn.norlator.core.provider.ProviderManifest;
import cn.norlator.core.provider.ProviderModel;
import cn.norlator.core.provider.ProviderRegion;
import cn.norlator.core.provider.QualityTier;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class ProviderManifestCodec {
    public byte[] encode(ProviderManifest manifest) {
        StringBuilder text = new StringBuilder();
        line(text, "schema_version", manifest.schemaVersion());
        line(text, "version", manifest.version());
        line(text, "published_at", manifest.publishedAt());
        line(text, "expires_at", manifest.expiresAt());
        line(text, "minimum_app_version", manifest.minimumAppVersion());
        line(text, "model_count", manifest.models().size());
        // Example: the second model's provider is written as "model.1.provider=" followed by the
        // provider's string value.
        for (int index = 0; index < manifest.models().size(); index++) {
            ProviderModel model = manifest.models().get(index);
            String prefix = "model." + index + ".";
            line(text, prefix + "provider", model.provider());
            line(text, prefix + "id", model.model());
            line(text, prefix + "region", model.region());
            line(text, prefix + "quality", model.qualityTier());
            line(text, prefix + "currency", model.currency().getCurrencyCode());
            // A set {TRANSLATION, OCR} is written as "OCR,TRANSLATION"; sorting makes the output
            // independent of the set's iteration order.
            line(text, prefix + "capabilities", model.capabilities().stream()
                    .map(Enum::name).sorted().collect(Collectors.joining(",")));
            // Copying into a TreeMap orders prices by the enum's natural order, which is
            // declaration order, giving for example "INPUT_1K_TOKENS:10,OUTPUT_1K_TOKENS:30" if
            // those units are declared in that order.
            line(text, prefix + "prices", new TreeMap<>(model.unitPricesMinor())
                    .entrySet().stream()
                    .map(entry -> entry.getKey().name() + ":" + entry.getValue())
                    .collect(Collectors.joining(",")));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    public ProviderManifest decode(byte[] payload) {
        Map<String, String> values = new TreeMap<>();
        String text = new String(payload, StandardCharsets.UTF_8);
        // The -1 limit keeps trailing empty pieces, which the empty-line check then skips.
        for (String line : text.split("\\n", -1)) {
            if (line.isEmpty()) {
                continue;
            }
            int separator = line.indexOf('=');
            // A separator index below 1 means there is no '=' or the key is empty. A key seen
            // twice makes put return the earlier value. Only the first '=' splits the line.
            if (separator < 1 || values.put(line.substring(0, separator),
                    line.substring(separator + 1)) != null) {
                throw new IllegalArgumentException("invalid manifest field structure");
            }
        }
        int count = integer(values, "model_count");
        ArrayList<ProviderModel> models = new ArrayList<>();
        // Models are read for indexes 0 to model_count minus 1. A missing key at any of them
        // fails, while keys beyond the count are ignored.
        for (int index = 0; index < count; index++) {
            String prefix = "model." + index + ".";
            Set<ProviderCapability> capabilities = Arrays.stream(
                            required(values, prefix + "capabilities").split(","))
                    .filter(value -> !value.isBlank())
                    .map(ProviderCapability::valueOf)
                    .collect(Collectors.toUnmodifiableSet());
            Map<PricingUnit, Long> prices = new EnumMap<>(PricingUnit.class);
            for (String encoded : required(values, prefix + "prices").split(",")) {
                // A limit of 2 splits at the first colon, so "REQUEST:5" gives unit REQUEST and
                // price 5; a repeated unit keeps its last value.
                String[] pair = encoded.split(":", 2);
                if (pair.length != 2) {
                    throw new IllegalArgumentException("invalid manifest price");
                }
                prices.put(PricingUnit.valueOf(pair[0]),
                        Long.parseLong(pair[1]));
            }
            models.add(new ProviderModel(ProviderId.valueOf(required(values,
                    prefix + "provider")), required(values, prefix + "id"),
                    ProviderRegion.valueOf(required(values, prefix + "region")),
                    QualityTier.valueOf(required(values, prefix + "quality")),
                    Currency.getInstance(required(values, prefix + "currency")),
                    capabilities, prices));
        }
        return new ProviderManifest(integer(values, "schema_version"),
                Long.parseLong(required(values, "version")),
                Instant.parse(required(values, "published_at")),
                Instant.parse(required(values, "expires_at")),
                required(values, "minimum_app_version"), models);
    }

    private static int integer(Map<String, String> values, String key) {
        return Integer.parseInt(required(values, key));
    }

    /**
     * A blank value counts as missing, so a field written with an empty value, such as an empty
     * capability list, fails decoding.
     */
    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("manifest field is missing: " + key);
        }
        return value;
    }

    private static void line(StringBuilder text, String key, Object value) {
        String encoded = String.valueOf(value);
        // Values containing a line break or '=' are refused, so each field decodes back from
        // exactly one line.
        if (encoded.indexOf('\n') >= 0 || encoded.indexOf('\r') >= 0
                || encoded.indexOf('=') >= 0) {
            throw new IllegalArgumentException("manifest values must be single-line tokens");
        }
        text.append(key).append('=').append(encoded).append('\n');
    }
}
