/*
 * Hooks WS-ReliableMessaging into the WASP handler chain by handing outgoing and incoming SOAP
 * messages to a WSRMProvider. The provider is looked up in init, and its result replaces the
 * message in the context. handleOutput and handleInput delegate with fault set to false, while
 * handleFault routes by processing type to the input or output path with fault set to true. Each
 * path first decides whether reliable delivery applies, then derives three wait flags from the
 * WS-Addressing headers in the call context, builds a WSRMPolicy from the effective policy and
 * calls the matching provider method. init must run before any handle method, because it alone
 * sets the provider.
 */
package com.ixretia.wasp.wsrm;

import com.ixretia.wasp.wsrm.provider.WSRMProvider;
import com.ixretia.wasp.wsrm.provider.WSRMProviderImpl;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.idoox.wasp.Context;
import org.idoox.wasp.InstanceNotFoundException;
import org.ixretia.logging.Category;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.AddressingHeadersHelper;
import org.ixretia.wasp.handler.WaspGenericHandler;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.webservice.Current;

public class WSRMHandler extends WaspGenericHandler
{
    Category log = Category.getCategory(WSRMHandler.class.getName());

    /**
     * Set only by init. The handle methods call it without a null check, so a handler used before
     * init fails inside the try block and surfaces as a JAXRPCException.
     */
    private WSRMProvider provider;

    public void init(HandlerInfo config)
    {
        try {
            provider = (WSRMProvider) Context.getInstance(WSRMProvider.class.getName());
        } catch(InstanceNotFoundException e) {
            // Turns a missing provider into a runtime failure at initialization rather than a
            // failure on the first message.
            throw new JAXRPCException("No WS-RM provider available", e);
        }
    }

    /**
     * Returns true without touching the message when no output sequence is active or when the call
     * context carries NOT_SEQUENCE_IN_RESPONSE. Otherwise it returns false after the message has
     * been swapped for the provider's result.
     */
    public boolean _handleOutput(MessageContext context, boolean fault)
    {
        // if there is no active outbound sequence
        if (Sequence.getActiveOutputSequence() == null) {
            return true;
        }
        // if the message should not be a part of output sequence
        if (Current.getCallContext().getContextData().containsKey(WSRMProviderImpl.NOT_SEQUENCE_IN_RESPONSE)) {
            return true;
        }

        boolean waitForDelivery = false;
        boolean waitForResponse = false;
        boolean waitForFault = false;

        AddressingHeaders outMIH = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.output");
        // Each flag is set when outMIH is null or the checked endpoint is absent or anonymous.
        // With processing type 1 the from, reply and fault addresses are checked; with type 2 only
        // the to address is checked, so waitForResponse and waitForFault stay false. For example,
        // type 1 with outMIH null sets all three flags to true.
        if (Current.getProcessingType() == 1) {
            if (outMIH == null || outMIH.from == null || outMIH.from.isAnonymous()) {
                waitForDelivery = true;
            }
            if (outMIH == null || AddressingHeadersHelper.getReplyAddress(outMIH) == null) {
                waitForResponse = true;
            }
            if (outMIH == null || AddressingHeadersHelper.getFaultAddress(outMIH) == null) {
                waitForFault = true;
            }
        } else if (Current.getProcessingType() == 2) {
            if (outMIH == null || outMIH.to == null || outMIH.to.isAnonymous()) {
                waitForDelivery = true;
            }
        }

        WaspSOAPMessageContext cx = (WaspSOAPMessageContext) context;

        try {
            WSRMPolicy policy = new WSRMPolicy();
            // create and setup wsrm client policy
            EffectivePolicy ep = (EffectivePolicy) Current.getCallContext().getContextData().get("policy.output");
            if (ep != null) {
                WSRMPolicy.setupPolicy(policy, ep);
            }

            Bookmark bm = cx.createBookmark();
            SOAPMessage response = null;
            if(fault) {
                response = provider.deliverOutputFault(cx, bm, policy, waitForDelivery);
            } else {
                response = provider.deliverOutputMessage(cx, bm, policy, waitForDelivery, waitForResponse, waitForFault);
            }

            cx.setMessage(response);
            // A null response means there is no message to pass on, and the SOAPMessage.empty
            // property marks the context as carrying none.
            if (response == null) {
                cx.setProperty("SOAPMessage.empty", Boolean.TRUE);
            }
            return false;
        } catch (Exception e) {
            // Any failure, including a PolicyException from setupPolicy or a null provider, clears
            // the message and marks it empty before rethrowing. This leaves no half-processed
            // message in the context.
            cx.setMessage(null);
            cx.setProperty("SOAPMessage.empty", Boolean.TRUE);
            throw new JAXRPCException(e);
        }
    }

    /**
     * Returns true and leaves the message as it is when handlers cannot see the input, or when the
     * message carries neither a WS-RM header nor a WS-RM fault. Otherwise it delivers through the
     * provider and returns false.
     */
    public boolean _handleInput(MessageContext context, boolean fault)
    {
        if (!context.containsProperty("MessageSourceImpl.headerPresent")) {
            // input message is not accessible by handlers
            // WSRM handler cannot be used
            return true;
        }
        WaspSOAPMessageContext cx = (WaspSOAPMessageContext) context;
        try {
            // A message of another class throws ClassCastException, which the SOAPException catch
            // below does not handle. A body fault sends the message down the fault path even when
            // called from handleInput.
            if (!fault && ((WaspInternalSOAPMessage) cx.getMessage()).hasFault(Current.getCallContext())) {
                fault = true;
            }

            SOAPEnvelope env = cx.getMessage().getSOAPPart().getEnvelope();
            boolean wsrmHeaders = false;
            if (env.getHeader() != null) {
                if (WSRMSerializationHelper.isWSRMHeader(env.getHeader())) {
                    wsrmHeaders = true;
                }
            }
            boolean wsrmFault = false;
            // The body fault is checked only on the fault path, which includes a non-fault call
            // that was switched to the fault path above.
            if (fault && env.getBody().getFault() != null) {
                if (WSRMSerializationHelper.isWSRMFault(env.getBody().getFault())) {
                    wsrmFault = true;
                }
            }
            if (!wsrmHeaders && !wsrmFault) {
                return true;
            }
        } catch (SOAPException e) {
            throw new JAXRPCException(e);
        }

        boolean waitForDelivery = false;
        boolean waitForResponse = false;
        boolean waitForFault = false;

        // get addressing headers from the input message
        AddressingHeaders inMIH = (AddressingHeaders) Current.getCallContext().getContextData().get("addressing.input");
        // Mirrors the output rules with the processing types swapped. Type 2 checks the from,
        // reply and fault addresses of the input headers, while type 1 checks only the to address.
        if (Current.getProcessingType() == 2) {
            if (inMIH == null || inMIH.from == null || inMIH.from.isAnonymous()) {
                waitForDelivery = true;
            }
            if (inMIH == null || AddressingHeadersHelper.getReplyAddress(inMIH) == null) {
                waitForResponse = true;
            }
            if (inMIH == null || AddressingHeadersHelper.getFaultAddress(inMIH) == null) {
                waitForFault = true;
            }
        } else if (Current.getProcessingType() == 1) {
            if (inMIH == null || inMIH.to == null || inMIH.to.isAnonymous()) {
                waitForDelivery = true;
            }
        }

        try {
            WSRMPolicy policy = new WSRMPolicy();

            // create and setup wsrm client policy
            EffectivePolicy ep = (EffectivePolicy) Current.getCallContext().getContextData().get("policy.input");
            // Without an input policy the WSRMPolicy constructor defaults apply.
            if (ep != null) {
                WSRMPolicy.setupPolicy(policy, ep);
            }

            Bookmark bm = cx.createBookmark();
            SOAPMessage response = null;
            if(fault) {
                response = provider.deliverInputFault(cx, bm, policy, waitForDelivery);
            } else {
                response = provider.deliverInputMessage(cx, bm, policy, waitForDelivery, waitForResponse, waitForFault);
            }

            cx.setMessage(response);
            if (response == null) {
                cx.setProperty("SOAPMessage.empty", Boolean.TRUE);
            }
            return false;
        } catch (Exception e) {
            cx.setMessage(null);
            cx.setProperty("SOAPMessage.empty", Boolean.TRUE);
            throw new JAXRPCException(e);
        }
    }

    public boolean handleOutput(MessageContext context)
    {
        return _handleOutput(context, false);
    }

    public boolean handleInput(MessageContext context)
    {
        return _handleInput(context, false);
    }

    /**
     * Processing type 1 sends a fault through the input path and type 2 through the output path.
     * Any other type returns false without calling the provider.
     */
    public boolean handleFault(MessageContext context)
    {
        if (Current.getProcessingType() == 1) {
            return _handleInput(context, true);
        } else if (Current.getProcessingType() == 2) {
            return _handleOutput(context, true);
        }
        return false;
    }
}
