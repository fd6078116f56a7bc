/*
 * Stores a WaspSOAPMessage with WSRMSoapMessageSerializer into a byte array and loads it back. It
 * checks that the SOAPAction, the Content-Type MIME header and the full written envelope, headers
 * and body, come through unchanged.
 */
package com.ixretia.wasp.wsrm.provider.soapmessage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.junit.jupiter.api.Test;

class WSRMSoapMessageSerializerTest {

    @Test
    void storedMessageComesBackWithItsActionContentTypeAndEnvelope() throws Exception {
        WaspSOAPMessage message = (WaspSOAPMessage) ProviderConnectionFactory.newInstance().createConnection()
                .createMessageFactory("soap11").createMessage();
        message.setSOAPAction("urn:echo");
        message.getSOAPHeader().addChildElement("Trace", "t", "urn:test").addTextNode("7");
        message.getSOAPBody().addChildElement("echo", "e", "urn:test").addTextNode("hello");
        // saveChanges updates the MIME headers, Content-Type included, from the current content
        // before the message is stored.
        message.saveChanges();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        new WSRMSoapMessageSerializer().store(message, stored);

        WaspSOAPMessage loaded = new WSRMSoapMessageSerializer().load(new ByteArrayInputStream(stored.toByteArray()));

        assertEquals("urn:echo", loaded.getSOAPAction());
        assertArrayEquals(((SOAPMessage) message).getMimeHeaders().getHeader("Content-Type"),
                ((SOAPMessage) loaded).getMimeHeaders().getHeader("Content-Type"));
        assertEquals(text(message), text(loaded));
    }

    private static String text(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // The envelopes are compared as the bytes writeTo produces, decoded as UTF-8.
        return out.toString("UTF-8");
    }
}
