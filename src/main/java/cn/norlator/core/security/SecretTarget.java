package cn.norlator.core.security;

import cn.norlator.core.ProductId;

/**
 * Names one stored secret. The target name joins all four parts, so two targets that differ in
 * any part never share a credential or decrypt each other's assets.
 */
public record SecretTarget(String application, ProductId product, String purpose, String profileId) {
    public String targetName() {
        return application + "/" + product.name() + "/" + purpose + "/" + profileId;
    }
}
