/* Stand-in of the host runtime: a checked exception that may wrap its cause. */
package org.idoox.util;

public class WrappedException extends Exception {

    public WrappedException(String message) {
        super(message);
    }

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
