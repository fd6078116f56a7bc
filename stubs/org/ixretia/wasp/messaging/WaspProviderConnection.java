/* Stand-in of the host runtime: the JAXM provider connection that hands out the host's message factories. */
package org.ixretia.wasp.messaging;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspInternalSOAPMessage;

public class WaspProviderConnection implements ProviderConnection {

    /** Named in META-INF/services, so ProviderConnectionFactory.newInstance() finds it. */
    public static class Factory extends ProviderConnectionFactory {
        public ProviderConnection createConnection() {
            return new WaspProviderConnection();
        }
    }

    /** @param protocol "soap11" or "soap12" */
    public MessageFactory createMessageFactory(String protocol) throws JAXMException {
        try {
            return new WaspMessageFactory(MessageFactory.newInstance("soap12".equals(protocol)
                    ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL), protocol);
        } catch (SOAPException e) {
            throw new JAXMException("No message factory for " + protocol, e);
        }
    }

    public ProviderMetaData getMetaData() throws JAXMException {
        throw new JAXMException("The in-process host has no provider meta data");
    }

    public void send(SOAPMessage message) throws JAXMException {
        throw new JAXMException("The in-process host sends through its bookmarks, not through the connection");
    }

    public void close() {
    }

    private static final class WaspMessageFactory extends MessageFactory {

        private final MessageFactory saaj;
        private final String protocol;

        WaspMessageFactory(MessageFactory saaj, String protocol) {
            this.saaj = saaj;
            this.protocol = protocol;
        }

        public SOAPMessage createMessage() throws SOAPException {
            return new WaspInternalSOAPMessage(saaj.createMessage(), this, protocol);
        }

        public SOAPMessage createMessage(MimeHeaders headers, InputStream in) throws IOException, SOAPException {
            return new WaspInternalSOAPMessage(saaj.createMessage(headers, in), this, protocol);
        }
    }
}
