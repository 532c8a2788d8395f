package cn.norlator.processing;

import java.util.List;

/** What a parser took from one staged file; a quarantined file carries warnings and no parts. */
public record ExtractedContent(String mediaType, String title, List<Part> parts, List<String> warnings,
        boolean quarantined) {
    public ExtractedContent {
        parts = List.copyOf(parts);
        warnings = List.copyOf(warnings);
    }

    /** One piece of content; kind is TEXT for parsed text, OCR_TEXT, TRANSCRIPT or KEYFRAME otherwise. */
    public record Part(String kind, String language, String text, String locator, Double confidence) {
    }
}
