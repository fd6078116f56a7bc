/* Stand-in of the host runtime: the message context a handler chain runs on. */
package org.ixretia.wasp.rpc.handler.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Processing;

public class WaspSOAPMessageContext implements SOAPMessageContext {

    /** Set by a handler that leaves no message in the context. */
    public static final String EMPTY = "SOAPMessage.empty";

    private final Processing processing;
    private final Processing.Exchange exchange;
    private final CallContext callContext;
    private Map properties;
    private SOAPMessage message;
    /** The index of the handler now running. */
    private int position = -1;

    public WaspSOAPMessageContext(Processing processing, Processing.Exchange exchange, CallContext callContext,
            Map properties, SOAPMessage message) {
        this.processing = processing;
        this.exchange = exchange;
        this.callContext = callContext;
        this.properties = new HashMap(properties);
        this.properties.remove(EMPTY);
        this.message = message;
    }

    /** @return a bookmark that continues the chain after the handler now running, on a copy of the state */
    public Bookmark createBookmark() {
        return new Bookmark(processing, position, exchange,
                new Bookmark.CurrentState(new CallContext(callContext), properties, processing));
    }

    public void initProperties(Map properties) {
        if (properties != null) {
            this.properties = new HashMap(properties);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** @return the context's message as a state, or null when a handler left none */
    public Bookmark.InvocationState state() {
        if (properties.containsKey(EMPTY) || message == null) {
            return null;
        }
        Bookmark.InvocationState state = new Bookmark.InvocationState(callContext, properties, message);
        state.setFault(Processing.hasFault(message));
        return state;
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public String[] getRoles() {
        return new String[0];
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }
}
