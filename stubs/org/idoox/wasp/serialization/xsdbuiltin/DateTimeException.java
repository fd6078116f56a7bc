/* Stand-in of the host runtime: text that is no xsd:dateTime. */
package org.idoox.wasp.serialization.xsdbuiltin;

public class DateTimeException extends Exception {

    public DateTimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
