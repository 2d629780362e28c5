/* Stand-in of the platform: string helpers. */
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
