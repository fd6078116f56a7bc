/* Stand-in of the host runtime: an unchecked exception that wraps its cause. */
package org.idoox.util;

public class RuntimeWrappedException extends RuntimeException {

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }
}
