/*
 * Stores a SOAP message as bytes and rebuilds it from those bytes. store writes the SOAP action
 * and the XML protocol as two CRLF-terminated UTF-8 lines, with a null written as the text "null".
 * It then copies each MIME header into the output message under a prefixed name and writes the
 * body as multipart. load reads the same two lines back and picks a message factory for the
 * protocol from a shared cache. It then restores the prefixed headers and builds the message, so
 * it expects the exact layout that store produces. The static initializer opens one provider
 * connection and fills the cache for soap11 and soap12 before any call can run.
 */
package com.ixretia.wasp.wsrm.provider.soapmessage;

import com.idoox.debug.Category;
import com.idoox.transport.mime.MultipartInputMessage;
import com.idoox.transport.mime.MultipartOutputMessage;
import com.idoox.wasp.Constants;
import com.ixretia.msgstore.InputMessage;
import com.ixretia.msgstore.OutputMessage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.idoox.util.RuntimeWrappedException;
import org.ixretia.wasp.messaging.WaspProviderConnection;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class WSRMSoapMessageSerializer {

    private static Category log =
            Category.getCategory("com.ixretia.msgrepository.impl.WaspSOAPMessageSerializer");

    /**
     * Marks which stored headers came from the SOAP message's MIME headers; on load, only names
     * with this prefix become MIME headers again.
     */
    private static final String MIME_PREFIX = "MIME_HEADER_";

    /**
     * Set once by the static initializer and shared by every instance; getMessageFactory uses it
     * to create factories that are not yet cached.
     */
    private static WaspProviderConnection providerConnection = null;

    /**
     * Keyed by protocol name, as in "soap11"; a synchronized map so concurrent load calls can read
     * it while getMessageFactory adds entries.
     */
    private static Map messageFactoryMap = Collections.synchronizedMap(new HashMap());

    // Optimization - create & cache message factory.
    static {
        try {
            ProviderConnectionFactory factory = ProviderConnectionFactory.newInstance();
            providerConnection = (WaspProviderConnection) factory.createConnection();
        } catch (JAXMException e) {
            log.error("", e);
            // Thrown from a static initializer, so the class fails to load and no serializer can
            // be used.
            throw new RuntimeWrappedException("Unable to load a message; reason : "
                    + e.getMessage());
        }

        try {
            messageFactoryMap.put("soap11", providerConnection.createMessageFactory("soap11"));
        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to create a message factory for protocol soap11 reason : "
                    + e.getMessage());
        }

        try {
            messageFactoryMap.put("soap11", providerConnection.createMessageFactory("soap11"));
        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to create a message factory for protocol soap11 reason : "
                    + e.getMessage());
        }

        try {
            messageFactoryMap.put("soap12", providerConnection.createMessageFactory("soap12"));
        } catch (JAXMException e) {
            log.error("", e);
            throw new RuntimeWrappedException("Unable to create a message factory for protocol soap12 reason : "
                    + e.getMessage());
        }
    }
    
	public void store(WaspSOAPMessage message, OutputStream os) throws IOException {
		String soapAction = message.getSOAPAction();
		String protocol = message.getXMLProtocol();
		// The stream format has no null marker, so null is written as the text "null"; load maps
		// that text back to null, so a SOAP action whose text is literally "null" also loads as
		// null.
		if (soapAction == null) soapAction = "null";
		if (protocol == null) protocol = "null";
		os.write(soapAction.getBytes(Constants.UTF_8));
		writeLineEnd(os);
		os.write(protocol.getBytes(Constants.UTF_8));
		writeLineEnd(os);

		try {
			// Wraps the same stream, so the headers and multipart body follow directly after the
			// two header lines.
			OutputMessage outMsg = new OutputMessage(os);
			transformMimeHeaders(message, outMsg);
			message.writeTo(new MultipartOutputMessage(outMsg));
		} catch (SOAPException e) {
            // Only the text of the SOAPException is kept; it is not attached as the IOException's
            // cause.
            throw new IOException(e.toString());
        }
	}

	public WaspSOAPMessage load(InputStream is) throws IOException {
		// Must read in the same order store wrote: SOAP action first, then protocol.
		String soapAction = readLine(is);
		String protocol = readLine(is);
		if ("null".equals(soapAction)) soapAction = null;
		if ("null".equals(protocol)) protocol = null;
		
	    MessageFactory factory = null;
	    try {
	        factory = getMessageFactory(protocol);
	    } catch (JAXMException e) {
	        log.error("", e);
	        throw new IOException("Unable to create a message factory for protocol "+protocol+" reason : " + e.getMessage());
	    }
	    WaspSOAPMessage msg = null;
		try {   
		    // The stream is now positioned just past the two lines, where store's OutputMessage
		    // data begins.
		    InputMessage inMsg = new InputMessage(is);
		    MimeHeaders headers = untransformMimeHeaders(inMsg);
			msg = (WaspSOAPMessage)factory.createMessage(headers, new MultipartInputMessage(inMsg));
		} catch (SOAPException e) {
		    log.error("", e);
		    throw new IOException("Unable to create a message; protocol "+protocol+" reason : " + e.getMessage());
		}
		// The SOAP action is not in the stored headers or body, so it is set after the message is
		// built.
		msg.setSOAPAction(soapAction);
		return msg;
	}
	
    private void writeLineEnd(OutputStream os) throws IOException {
		os.write('\r'); // end is CRLF
		os.write('\n');
	}
	
	/**
     * Returns a cached message factory for the given protocol, creating and caching it on first use.
     * 
     * @param protocol XML protocol name
     * @return message factory for the protocol
     */
    public static MessageFactory getMessageFactory(String protocol) throws JAXMException {
        // Optimization - use the same factory
        MessageFactory result = (MessageFactory)messageFactoryMap.get(protocol);
        // A cache hit returns after the map's own short lock. On a miss the map is checked again
        // under the same lock, so only one thread creates the factory for a protocol.
        if (result == null) {
            synchronized (messageFactoryMap) {
                result = (MessageFactory)messageFactoryMap.get(protocol);
                if (result == null) {
                    result = providerConnection.createMessageFactory(protocol);
                    // A null factory is not cached, so a later call for the same protocol asks the
                    // connection again; null is then returned to the caller.
                    if (result != null) {
                        messageFactoryMap.put(protocol, result);
                    }
                }
            }
        }
        return result;
    }

	public static WaspProviderConnection getProviderConnection() {
		return providerConnection;
	}
	
	/**
	 * Collects bytes until a '\n' and drops every '\r'; for example, "soap12\r\n" yields "soap12".
	 * Each byte is appended as one char.
	 */
	private String readLine(InputStream is) throws IOException {
		int c = -1;
		int state = -1;
		StringBuffer s = new StringBuffer();
		while (state != 1) {
			c = is.read();
			if (c == -1) {
				// Reached on an empty stream or a final line with no '\n', so a truncated record
				// fails instead of loading partly.
				throw new EOFException("Unexpected end of stream while reading a line");
			}
			if (c == '\r') {
				state = 0;
			} else if (c == '\n') {
				state = 1;
			} else {
				s.append((char) c);
			}
		}
		return s.toString();
	}
	

    /**
     * Convert internal SOAP message's protocol-dependent objects (such as MIME headers) into channel-defined
     * objects.
     * 
     * @param obj internal SOAP message
     * @param msg transport ready message
     */
    private void transformMimeHeaders(Object obj, OutputMessage msg) {
			WaspSOAPMessage soapMessage = (WaspSOAPMessage) obj;
			MimeHeaders headers = soapMessage.getMimeHeaders();
			Iterator it = headers.getAllHeaders();
			while (it.hasNext()) {
				MimeHeader mimeHeader = (MimeHeader) it.next();
				// For example, Content-Type is stored as MIME_HEADER_Content-Type.
				msg.setStringHeader(MIME_PREFIX + mimeHeader.getName(), mimeHeader.getValue());
			}
	}

    /**
     * Restore MIME headers from the message.
     * 
     * @param msg Input message
     * @return MIME headers
     * @exception IOException I/O exception
     */
    private MimeHeaders untransformMimeHeaders(InputMessage msg) throws IOException {
        Iterator it = msg.getHeaderNames().iterator();
        MimeHeaders headers = new MimeHeaders();
        while (it.hasNext()) {
            String name = (String) it.next();
            // Headers without the prefix, such as those OutputMessage may add, are skipped;
            // MIME_HEADER_Content-Type is restored as Content-Type.
            if (name.startsWith(MIME_PREFIX)) {
                String value = msg.getStringHeader(name);
                headers.addHeader(name.substring(MIME_PREFIX.length()), value);
            }
        }
        return headers;
    }

}
