package cn.norlator.processing;

import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.WriteLimitReachedException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Extracts text from a staged file in this process through Tika. Nothing is executed and embedded
 * documents are not followed.
 */
public final class SafeDocumentProcessor {
    /** Characters of text kept per document; the rest is dropped with TEXT_TRUNCATED. */
    private static final int MAX_TEXT_CHARACTERS = 2_000_000;

    private final AutoDetectParser parser = new AutoDetectParser();

    /**
     * A file that cannot be parsed, encrypted or malformed, is quarantined with a warning code and
     * no parts instead of failing the import. Images, audio and video yield no text part.
     */
    public ExtractedContent process(Path stagedFile, String originalFileName) throws IOException {
        Metadata metadata = new Metadata();
        // Passing the file name lets detection use the extension when the leading bytes are
        // ambiguous.
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, originalFileName);
        // Past 2,000,000 characters, the handler raises a write-limit failure. The text gathered
        // up to then is kept below.
        BodyContentHandler handler = new BodyContentHandler(MAX_TEXT_CHARACTERS);
        List<String> warnings = new ArrayList<>();
        String mediaType;
        try (TikaInputStream input = TikaInputStream.get(stagedFile)) {
            // Detection reads the leading bytes and the name, then resets the stream for parsing.
            mediaType = parser.getDetector().detect(input, metadata).getBaseType().toString();
            try {
                parser.parse(input, handler, metadata, new ParseContext());
            } catch (EncryptedDocumentException encrypted) {
                return quarantined(mediaType, originalFileName, "ENCRYPTED_DOCUMENT");
            } catch (SAXException | TikaException failure) {
                // Only a write-limit failure continues, keeping the truncated text. Any other
                // parse failure quarantines the file. IOException is not caught and reaches the
                // caller.
                if (!WriteLimitReachedException.isWriteLimitReached(failure)) {
                    return quarantined(mediaType, originalFileName, "DOCUMENT_PARSE_FAILED");
                }
                warnings.add("TEXT_TRUNCATED");
            }
        }
        // Stripping means whitespace-only text yields no part.
        String text = handler.toString().strip();
        // Tag text from media files is not content; their text comes from multimodal processing.
        boolean media = mediaType.startsWith("image/") || mediaType.startsWith("audio/")
                || mediaType.startsWith("video/");
        // Empty text or a media file gives no parts but is not quarantined.
        List<ExtractedContent.Part> parts = text.isEmpty() || media ? List.of() : List.of(new ExtractedContent.Part(
                "TEXT", metadata.get(TikaCoreProperties.LANGUAGE), text, null, null));
        return new ExtractedContent(mediaType, title(metadata, originalFileName), parts, warnings, false);
    }

    private static ExtractedContent quarantined(String mediaType, String originalFileName, String code) {
        // A quarantined file is titled with its original name, since its metadata may be
        // incomplete.
        return new ExtractedContent(mediaType, originalFileName, List.of(), List.of(code), true);
    }

    private static String title(Metadata metadata, String originalFileName) {
        String title = metadata.get(TikaCoreProperties.TITLE);
        // A blank or missing metadata title falls back to the original file name.
        return title == null || title.isBlank() ? originalFileName : title.strip();
    }
}
