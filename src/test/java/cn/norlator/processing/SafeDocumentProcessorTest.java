/*
 * Checks what SafeDocumentProcessor extracts from a plain text file and from a damaged PDF. Each
 * call passes the file path and a separate display name, and the tests inspect the media type,
 * title, quarantine flag, parts and warnings of the result.
 */
package cn.norlator.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDocumentProcessorTest {
    @TempDir Path folder;
    private final SafeDocumentProcessor processor = new SafeDocumentProcessor();

    @Test
    void textDocumentGivesOneTextPart() throws Exception {
        // The file is named input.txt on disk, but the title is expected to come from the second
        // argument, notes.txt.
        Path file = Files.writeString(folder.resolve("input.txt"), "Lecture one: thermodynamics.\n");
        ExtractedContent content = processor.process(file, "notes.txt");
        assertEquals("text/plain", content.mediaType());
        assertEquals("notes.txt", content.title());
        assertFalse(content.quarantined());
        assertEquals(1, content.parts().size());
        assertEquals("TEXT", content.parts().getFirst().kind());
        // The trailing newline written to the file does not appear in the extracted text.
        assertEquals("Lecture one: thermodynamics.", content.parts().getFirst().text());
    }

    @Test
    void damagedDocumentIsQuarantinedWithoutParts() throws Exception {
        // The file starts with a PDF header but the object that follows is cut off, so the content
        // cannot be parsed.
        Path file = Files.writeString(folder.resolve("input.pdf"), "%PDF-1.7\n1 0 obj << /Type /Broken");
        ExtractedContent content = processor.process(file, "broken.pdf");
        // The media type is still reported as PDF from the header, even though the file is
        // quarantined.
        assertEquals("application/pdf", content.mediaType());
        assertTrue(content.quarantined());
        assertTrue(content.parts().isEmpty());
        // The damage is reported as exactly one warning, and no parts are returned.
        assertEquals(1, content.warnings().size());
    }
}
