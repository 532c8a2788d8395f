package cn.norlator.core.security;

import cn.norlator.core.ProductId;

/** Names one stored secret. The target name joins all four parts with "/". */
public record SecretTarget(String application, ProductId product, String purpose, String profileId) {
    public String targetName() {
        // The import example gives "NorlaTorExample/STUDENT/assets/default".
        return application + "/" + product.name() + "/" + purpose + "/" + profileId;
    }
}
