/*
 * Units in which model prices and request quantities are counted.
 */
package cn.norlator.core.provider;

public enum PricingUnit {
    INPUT_1K_TOKENS, OUTPUT_1K_TOKENS, AUDIO_MINUTE, REQUEST
}
