/* Stand-in of the platform: the text of an exception for a log or a user. */
package kd.bos.exception;

public class KDExceptionKit {
    private KDExceptionKit() {
    }

    /** The message of the exception, else of its first cause that has one, else its class name. */
    public static String formatErrorMessage(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                return t.getMessage();
            }
        }
        return e == null ? "" : e.getClass().getName();
    }
}
