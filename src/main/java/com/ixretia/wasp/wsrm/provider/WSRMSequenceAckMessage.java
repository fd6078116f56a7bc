/*
 * Wraps a sequence acknowledgement that is written into a SOAP header when the object is built and
 * sent later through a bookmark when doItsJob() runs. It is not a numbered, ordered message: the
 * numbering, ordering and wait-handle methods log an error and return neutral values, and it has
 * no policy.
 */
package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.serialization.WSRMConstants;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.logging.Category;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class WSRMSequenceAckMessage
    implements IWSRMMessage
{

    private Bookmark bookmark;
    private SOAPMessage message;
    private WSRMSequenceAck sequenceAck;
    private static final Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMSequenceAckMessage");

    public WSRMSequenceAckMessage(Bookmark bookmark, SOAPMessage message, WSRMSequenceAck sequenceAck)
        throws SOAPException
    {
        this.bookmark = bookmark;
        this.message = message;
        this.sequenceAck = sequenceAck;
        // The ack header is written at construction, and a SOAPException from reaching the header
        // stops construction.
        WSRMSerializationHelper.serializeSequenceAck(message.getSOAPPart().getEnvelope().getHeader(), sequenceAck);
    }

    public void doItsJob()
    {
        try
        {
            // Works on a clone of the bookmark's current state, then marks the call context data
            // with "connection.to" set to 1 and sets the SOAP action before handing the message to
            // output handling.
            Bookmark.CurrentState currentState = (Bookmark.CurrentState)bookmark.getCurrentState().clone();
            Map callContextData = currentState.getCallContext().getContextData();
            callContextData.put("connection.to", new Integer(1));
            addActionToMessage(message);
            bookmark.handleOutput(new Bookmark.InvocationState(currentState.getCallContext(), currentState.getMessageContextProperties(), message));
        }
        catch(Throwable e)
        {
            // Every failure, including Errors, is only logged at debug level, so a lost ack never
            // reaches the caller.
            dbg.debug("Ack can't be send to Source", e);
        }
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        ret.append("Sequence ack message\n");
        // Appends one entry per acknowledged range, each ending with "/".
        for(int i = 0; i < sequenceAck.ranges.length; i++)
            ret.append("Received ack range from " + sequenceAck.ranges[i].getLower() + " to " + sequenceAck.ranges[i].getUpper() + " in sourceSequence " + sequenceAck.identifier + "/");

        return ret.toString();
    }

    public IWaitHandle getResponseWaitHandle()
    {
        dbg.error("getResponseWaitHandle() should never be caled in WSRMSequenceAckMessage");
        return null;
    }

    public long getMessageNumber()
    {
        dbg.error("getMessageNumber() should never be called on WSRMSequenceAckMessage");
        return 0L;
    }

    public int compareTo(Object o)
    {
        dbg.error("compareTo(Object o) should never be called on WSRMSequenceAckMessage");
        // Any two ack messages compare as equal.
        return 0;
    }

    public static final void addActionToMessage(SOAPMessage soapMessage)
    {
        ((WaspSOAPMessage)soapMessage).setSOAPAction("http://schemas.xmlsoap.org/ws/2003/03/rm#" + WSRMConstants.LN_SEQUENCE_ACK);
    }

    public void onStore()
    {
    }

    public WSRMPolicy getPolicy()
    {
        return null;
    }

}
