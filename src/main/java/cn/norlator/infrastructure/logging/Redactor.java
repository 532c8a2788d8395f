package cn.norlator.infrastructure.logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Masks credentials and the user's home folder in log fields and free text. */
public final class Redactor {
    private static final String MASK = "[REDACTED]";
    private static final String SECRET_NAME = "password|passwd|token|secret|cookie|authorization|api[ _-]?key";
    /**
     * Matches a key containing a secret word anywhere, in any case, such as "userPassword" or
     * "x-api-key".
     */
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(" + SECRET_NAME + ").*");
    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----");
    /**
     * Only tokens of eight or more characters are masked, so "Bearer abc" is left as it is.
     */
    private static final Pattern BEARER = Pattern.compile("(?i)\\bbearer\\s+[A-Za-z0-9._~+/=-]{8,}");
    private static final Pattern PROVIDER_KEY = Pattern.compile("\\bsk-[A-Za-z0-9_-]{16,}");
    /**
     * Matches "name=value" and "name: value". A quoted value (a backslash-escaped quote counts as a
     * quote) runs to its closing quote, kept in group 2; an opening quote with no closing one is kept
     * in group 3. A value that is already masked does not match.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?i)\\b([A-Za-z0-9_-]*(?:" + SECRET_NAME + ")[A-Za-z0-9_-]*(?:\\\\?[\"'])?\\s*[=:]\\s*)"
                    + "(?:(\\\\?[\"'])(?!" + Pattern.quote(MASK) + "\\2)(?:(?!\\2).)*\\2"
                    + "|(\\\\?[\"']?)(?!" + Pattern.quote(MASK) + ")(?:[^\\s\"',;&\\\\]|\\\\[^\\s\"'])+)");

    private final Pattern home;

    public Redactor() {
        String userHome = System.getProperty("user.home", "");
        // A root or empty home would match every path, so it is left alone.
        this.home = userHome.length() > 1
                ? Pattern.compile(Pattern.quote(userHome), Pattern.CASE_INSENSITIVE)
                : null;
    }

    /** The whole value of a secret-named key is replaced; any other value is redacted as text. */
    public String redact(String key, String value) {
        // A null key falls through to free-text redaction of the value.
        if (key != null && SECRET_KEY.matcher(key).matches()) {
            return MASK;
        }
        return redactFreeText(value);
    }

    public String redactFreeText(String text) {
        // Null gives an empty string, so callers can log the result directly.
        if (text == null) {
            return "";
        }
        // Private key blocks go first so later patterns cannot rewrite part of their body.
        // Assignments go last, and their already-masked check keeps values masked earlier from
        // being masked twice.
        String redacted = PRIVATE_KEY.matcher(text).replaceAll(MASK);
        redacted = BEARER.matcher(redacted).replaceAll("Bearer " + MASK);
        redacted = PROVIDER_KEY.matcher(redacted).replaceAll(MASK);
        // The replacement keeps the key and separator plus any opening quote, and writes back the
        // closing quote. password="abc" becomes password="[REDACTED]", and token=abc; becomes
        // token=[REDACTED];.
        redacted = ASSIGNMENT.matcher(redacted).replaceAll("$1$2$3" + Matcher.quoteReplacement(MASK) + "$2");
        // Every occurrence of the home path, in any letter case, becomes "~".
        return home == null ? redacted : home.matcher(redacted).replaceAll(Matcher.quoteReplacement("~"));
    }

    /** Whether a credential that redactFreeText masks is still present in the text. */
    public boolean containsHighConfidenceSecret(String text) {
        // Uses the same patterns as redactFreeText except the home path. An assignment whose value
        // is already masked does not count.
        return text != null && (PRIVATE_KEY.matcher(text).find() || BEARER.matcher(text).find()
                || PROVIDER_KEY.matcher(text).find() || ASSIGNMENT.matcher(text).find());
    }
}
