/*
 * Tier of a model and a request; STANDARD only.
 */
package cn.norlator.core.provider;

public enum QualityTier {
    STANDARD
}
