package cn.norlator.core.retention;

import cn.norlator.core.ProductId;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

/** How long a product keeps each data class; a class without a period is kept until deleted early. */
public record RetentionPolicy(ProductId product, String version, Map<RetentionDataClass, Duration> periods) {
    public RetentionPolicy {
        // The copy keeps the periods fixed for this policy version.
        periods = Map.copyOf(periods);
    }

    public Optional<Instant> expiry(RetentionDataClass dataClass, Instant createdAt) {
        // Expiry is createdAt plus the period: created at T with 30 days gives T plus 30 days. A
        // class without a period gives empty.
        return Optional.ofNullable(periods.get(dataClass)).map(createdAt::plus);
    }
}
