/* Stand-in of the host runtime: a JAX-RPC handler seen as input and output rather than request and response. */
package org.ixretia.wasp.handler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.GenericHandler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

import org.ixretia.wasp.webservice.Current;

public abstract class WaspGenericHandler extends GenericHandler {

    private QName[] headers = new QName[0];

    public void init(HandlerInfo config) {
        headers = config.getHeaders();
    }

    public QName[] getHeaders() {
        return headers;
    }

    public boolean handleInput(MessageContext context) {
        return true;
    }

    public boolean handleOutput(MessageContext context) {
        return true;
    }

    /** A client's request goes out; a server's comes in. */
    public boolean handleRequest(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleOutput(context) : handleInput(context);
    }

    public boolean handleResponse(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleInput(context) : handleOutput(context);
    }
}
