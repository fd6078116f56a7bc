/*
 * Stand-in of the host runtime: the WS-Addressing handler. On the way out it writes the call
 * context's "addressing.output" as wsa headers; on the way in it reads them into "addressing.input".
 */
package com.ixretia.wsaddressing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.webservice.Current;

public class WSAddressingHandler extends WaspGenericHandler {

    private static final String NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    public boolean handleOutput(MessageContext context) {
        AddressingHeaders headers = (AddressingHeaders) data().get("addressing.output");
        if (headers == null) {
            return true;
        }
        try {
            SOAPHeader header = ((SOAPMessageContext) context).getMessage().getSOAPHeader();
            add(header, "To", headers.to);
            add(header, "Action", headers.action);
            add(header, "MessageID", headers.messageID);
            for (String related : headers.relatesTo) {
                add(header, "RelatesTo", related);
            }
            add(header, "From", headers.from);
            add(header, "ReplyTo", headers.replyTo);
            add(header, "FaultTo", headers.faultTo);
        } catch (SOAPException e) {
            throw new JAXRPCException(e);
        }
        return true;
    }

    public boolean handleInput(MessageContext context) {
        AddressingHeaders headers = null;
        try {
            SOAPHeader header = ((SOAPMessageContext) context).getMessage().getSOAPHeader();
            List<SOAPElement> read = new ArrayList<>();
            for (Iterator i = header == null ? List.of().iterator() : header.getChildElements(); i.hasNext();) {
                Object node = i.next();
                if (node instanceof SOAPElement && NS.equals(((SOAPElement) node).getNamespaceURI())) {
                    read.add((SOAPElement) node);
                }
            }
            for (SOAPElement element : read) {
                if (headers == null) {
                    headers = new AddressingHeaders(null);
                }
                Iterator address = element.getChildElements();
                Object first = address.hasNext() ? address.next() : null;
                String value = first instanceof SOAPElement ? ((SOAPElement) first).getValue() : element.getValue();
                switch (element.getLocalName()) {
                    case "To": headers.to = new EndpointReference(value); break;
                    case "Action": headers.action = value; break;
                    case "MessageID": headers.messageID = value; break;
                    case "RelatesTo": headers.setRelatedMessageID(value, null); break;
                    case "From": headers.from = new EndpointReference(value); break;
                    case "ReplyTo": headers.replyTo = new EndpointReference(value); break;
                    case "FaultTo": headers.faultTo = new EndpointReference(value); break;
                    default:
                }
                element.detachNode();
            }
        } catch (SOAPException e) {
            throw new JAXRPCException(e);
        }
        if (headers == null) {
            data().remove("addressing.input");
        } else {
            data().put("addressing.input", headers);
        }
        return true;
    }

    /** Faults go the way the WS-RM handler sends them: in on the client, out on the server. */
    public boolean handleFault(MessageContext context) {
        return Current.getProcessingType() == 1 ? handleInput(context) : handleOutput(context);
    }

    private static Map data() {
        return Current.getCallContext().getContextData();
    }

    private static void add(SOAPHeader header, String name, String value) throws SOAPException {
        if (value != null) {
            header.addChildElement(name, "wsa", NS).addTextNode(value);
        }
    }

    private static void add(SOAPHeader header, String name, EndpointReference reference) throws SOAPException {
        if (reference != null && reference.getAddress() != null) {
            header.addChildElement(name, "wsa", NS).addChildElement("Address", "wsa", NS)
                    .addTextNode(reference.getAddress());
        }
    }
}
