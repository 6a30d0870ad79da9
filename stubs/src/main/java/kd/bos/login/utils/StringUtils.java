// Stand-in for the platform (kd.bos): string tests.
package kd.bos.login.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
