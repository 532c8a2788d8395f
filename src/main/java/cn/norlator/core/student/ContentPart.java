package cn.norlator.core.student;

/** One ordered piece of content extracted from an asset; embeddingRef stays null until indexed. */
public record ContentPart(String id, String assetId, int order, String kind, String language, String text,
        String locator, String embeddingRef, Double confidence) {
}
