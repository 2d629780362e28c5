/* Stand-in of the platform: the text of an exception for a log or a user. */
package kd.bos.exception;

public class KDExceptionKit {
    private KDExceptionKit() {
    }

    /** The code and message of an error code, the arguments filled into the message. */
    public static String formatErrorMessage(ErrorCode errorCode, Object[] args) {
        return errorCode.getCode() + ": " + new KDException(errorCode, args).getMessage();
    }
}
