package cn.norlator.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.infrastructure.logging.Redactor;

import org.junit.jupiter.api.Test;

class RedactorTest {
    private final Redactor redactor = new Redactor();

    @Test
    void secretNamedKeyLosesItsWholeValue() {
        assertEquals("[REDACTED]", redactor.redact("X-Api-Key", "plain words"));
        assertEquals("plain words", redactor.redact("course", "plain words"));
    }

    @Test
    void freeTextMasksCredentialsAndHomeFolder() {
        String text = "Authorization: Bearer abcdefgh12345678 key sk-abcdefghijklmnop1234 password=hunter22 "
                + "password: \"correct horse battery staple\" {\"note\":\"token=\\\"pa55word!\\\"\"} "
                + "-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY----- at "
                + System.getProperty("user.home") + "/notes.txt";
        assertTrue(redactor.containsHighConfidenceSecret(text));
        String redacted = redactor.redactFreeText(text);
        for (String secret : new String[] {"abcdefgh12345678", "sk-abcdefghijklmnop1234", "hunter22", "horse",
                "pa55word!", "MIIB", System.getProperty("user.home")}) {
            assertFalse(redacted.contains(secret), secret);
        }
        assertTrue(redacted.contains("~/notes.txt"));
        assertTrue(redacted.contains("password: \"[REDACTED]\" {\"note\":\"token=\\\"[REDACTED]\\\"\"}"));
        assertFalse(redactor.containsHighConfidenceSecret(redacted));
        assertEquals(redacted, redactor.redactFreeText(redacted));
    }
}
