/* Stand-in of the host runtime: the WS-Addressing headers of a message. */
package org.ixretia.wasp.addressing;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.namespace.QName;

public class AddressingHeaders implements Serializable, Cloneable {

    public String action;
    public EndpointReference to;
    public EndpointReference from;
    public EndpointReference replyTo;
    public EndpointReference faultTo;
    public String messageID;
    public String[] relatesTo = new String[0];

    public AddressingHeaders(String action) {
        this.action = action;
    }

    /** Adds a RelatesTo; a null message ID adds nothing. */
    public void setRelatedMessageID(String messageID, QName relationship) {
        if (messageID != null) {
            relatesTo = Arrays.copyOf(relatesTo, relatesTo.length + 1);
            relatesTo[relatesTo.length - 1] = messageID;
        }
    }

    public AddressingHeaders copy() {
        try {
            return (AddressingHeaders) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
