/*
 * Declares the entry points for passing a SOAP message or a fault, inbound or outbound, to a
 * reliable-messaging provider with a bookmark and policy. The message methods take three wait
 * flags and the fault methods take one. The key constant equals the interface's qualified name.
 */
package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.Bookmark;

public interface WSRMProvider
{

    public static final String WSRM_PROVIDER_CONTEXT_KEY = "com.ixretia.wasp.wsrm.provider.WSRMProvider";

    public abstract SOAPMessage deliverOutputMessage(SOAPMessageContext context, Bookmark bookmark, WSRMPolicy policy, boolean waitForAck, boolean waitForResponse, boolean waitForFault)
        throws Exception;

    public abstract SOAPMessage deliverInputMessage(SOAPMessageContext context, Bookmark bookmark, WSRMPolicy policy, boolean waitForAck, boolean waitForResponse, boolean waitForFault)
        throws Exception;

    public abstract SOAPMessage deliverOutputFault(SOAPMessageContext context, Bookmark bookmark, WSRMPolicy policy, boolean waitForDelivery)
        throws Exception;

    public abstract SOAPMessage deliverInputFault(SOAPMessageContext context, Bookmark bookmark, WSRMPolicy policy, boolean waitForDelivery)
        throws Exception;
}
