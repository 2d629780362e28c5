/* Stand-in of the platform: the platform's own error codes that the module raises. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "%s");

    private BosErrorCode() {
    }
}
