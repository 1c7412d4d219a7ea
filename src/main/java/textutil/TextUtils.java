package textutil;

/**
 * Plain substring helpers for query text.
 */
public class TextUtils {

    /**
     * The text between the first open and the next close after it, or null when either is
     * missing. Example: between("a /* b *&#47; c", "/*", "*&#47;") is " b ".
     */
    public static String between(String text, String open, String close) {
        if (text == null) return null;
        int start = text.indexOf(open);
        if (start < 0) return null;
        // The close is searched only after the open, so with the same marker for both,
        // between("a|b|c", "|", "|") is "b".
        start += open.length();
        int end = text.indexOf(close, start);
        return end < 0 ? null : text.substring(start, end);
    }

    /**
     * Replaces the first occurrence of search, taken literally, with replacement.
     */
    public static String replaceBetween(String text, String search, String replacement) {
        // An empty search matches at 0, so the replacement goes in front of the text.
        int start = text.indexOf(search);
        if (start < 0) return text;
        return text.substring(0, start) + replacement + text.substring(start + search.length());
    }
}
