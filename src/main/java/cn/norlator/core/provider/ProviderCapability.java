/*
 * Kinds of work a model offers; manifests filter candidates by them.
 */
package cn.norlator.core.provider;

public enum ProviderCapability {
    TRANSCRIPTION, TRANSLATION, TEXT_TUTOR, SEARCH, OCR, EMBEDDING_PLACEHOLDER, PRICING
}
