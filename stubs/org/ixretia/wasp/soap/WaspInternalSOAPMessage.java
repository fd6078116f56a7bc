/* Stand-in of the host runtime: the message class the host's message factory makes. */
package org.ixretia.wasp.soap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.webservice.CallContext;

public final class WaspInternalSOAPMessage extends WaspSOAPMessage {

    public WaspInternalSOAPMessage(SOAPMessage message, MessageFactory factory, String protocol) {
        super(message, factory, protocol);
    }

    /** @return whether the body holds a Fault */
    public boolean hasFault(CallContext context) {
        try {
            return message.getSOAPBody().hasFault();
        } catch (SOAPException e) {
            return false;
        }
    }
}
