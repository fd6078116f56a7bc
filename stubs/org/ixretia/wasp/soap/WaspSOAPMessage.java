/* Stand-in of the host runtime: the host's SOAP message, a SAAJ message with the host's extras. */
package org.ixretia.wasp.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public abstract class WaspSOAPMessage extends SOAPMessage implements Cloneable {

    private static final String SOAP_ACTION = "SOAPAction";

    /** The SAAJ message that holds the content. */
    protected final SOAPMessage message;
    private final MessageFactory factory;
    private final String protocol;

    protected WaspSOAPMessage(SOAPMessage message, MessageFactory factory, String protocol) {
        this.message = message;
        this.factory = factory;
        this.protocol = protocol;
    }

    public MessageFactory getMessageFactory() {
        return factory;
    }

    /** "soap11" or "soap12". */
    public String getXMLProtocol() {
        return protocol;
    }

    /** @return the SOAPAction, "" when the message has none */
    public String getSOAPAction() {
        String[] action = message.getMimeHeaders().getHeader(SOAP_ACTION);
        return action == null ? "" : action[0];
    }

    public void setSOAPAction(String action) {
        if (action == null) {
            message.getMimeHeaders().removeHeader(SOAP_ACTION);
        } else {
            message.getMimeHeaders().setHeader(SOAP_ACTION, action);
        }
    }

    /** A deep copy: the message written out and parsed again, with its MIME headers. */
    public Object clone() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeTo(bytes);
            MimeHeaders headers = new MimeHeaders();
            for (Iterator i = getMimeHeaders().getAllHeaders(); i.hasNext();) {
                MimeHeader header = (MimeHeader) i.next();
                headers.addHeader(header.getName(), header.getValue());
            }
            return factory.createMessage(headers, new ByteArrayInputStream(bytes.toByteArray()));
        } catch (SOAPException | IOException e) {
            throw new IllegalStateException("Can't copy the message", e);
        }
    }

    public String getContentDescription() {
        return message.getContentDescription();
    }

    public void setContentDescription(String description) {
        message.setContentDescription(description);
    }

    public SOAPPart getSOAPPart() {
        return message.getSOAPPart();
    }

    public SOAPBody getSOAPBody() throws SOAPException {
        return message.getSOAPBody();
    }

    public SOAPHeader getSOAPHeader() throws SOAPException {
        return message.getSOAPHeader();
    }

    public void removeAllAttachments() {
        message.removeAllAttachments();
    }

    public int countAttachments() {
        return message.countAttachments();
    }

    public Iterator getAttachments() {
        return message.getAttachments();
    }

    public Iterator getAttachments(MimeHeaders headers) {
        return message.getAttachments(headers);
    }

    public void removeAttachments(MimeHeaders headers) {
        message.removeAttachments(headers);
    }

    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
        return message.getAttachment(element);
    }

    public void addAttachmentPart(AttachmentPart part) {
        message.addAttachmentPart(part);
    }

    public AttachmentPart createAttachmentPart() {
        return message.createAttachmentPart();
    }

    public MimeHeaders getMimeHeaders() {
        return message.getMimeHeaders();
    }

    public void saveChanges() throws SOAPException {
        message.saveChanges();
    }

    public boolean saveRequired() {
        return message.saveRequired();
    }

    public void writeTo(OutputStream out) throws SOAPException, IOException {
        message.writeTo(out);
    }

    public void setProperty(String property, Object value) throws SOAPException {
        message.setProperty(property, value);
    }

    public Object getProperty(String property) throws SOAPException {
        return message.getProperty(property);
    }
}
