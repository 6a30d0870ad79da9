// Stand-in for the platform (kd.bos): string tests.
package kd.bos.util;

/**
 * Null-safe string tests; blank also means text of only spaces or control characters.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
