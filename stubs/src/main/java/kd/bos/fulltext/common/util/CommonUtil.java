/* Stand-in of the platform: common helpers. */
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {
    private CommonUtil() {
    }

    /** The stack trace of the throwable as text, as printStackTrace writes it. */
    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        try (PrintWriter out = new PrintWriter(text)) {
            t.printStackTrace(out);
        }
        return text.toString();
    }
}
