/* Stand-in of the platform: string helpers. */
package kd.bos.ksql.util;

public class StringUtil {
    private StringUtil() {
    }

    /** Equal ignoring case; two nulls are equal, a null and a text are not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
