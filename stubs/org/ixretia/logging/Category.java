/* Stand-in of the host runtime: a log category that hands on to java.util.logging. */
package org.ixretia.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category {

    private final Logger logger;

    protected Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable e) {
        log(Level.FINE, message, e);
    }

    public void warn(Object message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable e) {
        log(Level.WARNING, message, e);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable e) {
        log(Level.SEVERE, message, e);
    }

    /** Logs the message as an error when the assertion does not hold. */
    public void assertLog(boolean assertion, String message) {
        if (!assertion) {
            error(message);
        }
    }

    private void log(Level level, Object message, Throwable e) {
        if (message instanceof Throwable && e == null) {
            e = (Throwable) message;
        }
        logger.log(level, String.valueOf(message), e);
    }
}
