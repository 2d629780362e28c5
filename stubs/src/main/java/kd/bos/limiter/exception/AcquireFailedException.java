/* Stand-in of the platform: no slot of a limited scene is free. */
package kd.bos.limiter.exception;

import kd.bos.exception.KDException;

public class AcquireFailedException extends KDException {
    private static final long serialVersionUID = 1L;

    public AcquireFailedException(String message) {
        super(message);
    }
}
