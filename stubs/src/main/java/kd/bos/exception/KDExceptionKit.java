/* Stand-in of the platform: the text of an exception for a log or a user. */
package kd.bos.exception;

public class KDExceptionKit {
    private KDExceptionKit() {
    }

    /** The code and message of an error code, the arguments filled into the message. */
    public static String formatErrorMessage(ErrorCode errorCode, Object[] args) {
        return errorCode.getCode() + ": " + new KDException(errorCode, args).getMessage();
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
