/*
 * Wraps one outgoing message of a WSRM source sequence, from creation or reconstruction from a
 * stored record through repeated sends until it is acknowledged. The first constructor builds the
 * sequence message record from a SourceMessageData and a SourceMessageMetadata. The second
 * rebuilds from such a record and reinitializes the bookmark. Each doItsJob sends a fresh clone
 * through the bookmark. It then either hands the reply to a thread blocked on the WaitHandle or
 * reads a sequence acknowledgement from it and passes that to the source sequence. renewMessage
 * and compareTo schedule resends by resendTime, and ack marks the record delivered.
 */
package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.provider.soapmessage.WSRMSoapMessageSerializer;
import com.ixretia.wasp.wsrm.serialization.WSRMConstants;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import org.ixretia.logging.Category;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Processing;

/**
 * A message sent (and resent until acknowledged) through a WSRM source
 * sequence.
 *
 */
public class WSRMSourceMessage
    implements IWSRMMessage
{
    private IWSRMSourceSequence wsrmSequence;
    private ISequence.MessageRecord messageRecord;
    private SourceMessageData messageData;
    private SourceMessageMetadata messageMetadata;
    private Bookmark.InvocationState response;
    /**
     * Stays null until doItsJob hands over a response; WaitHandle.waitOn loops while it is null.
     */
    private Boolean received = null;
    private IWaitHandle waitHandle;
    private ISequence sequence;
    private long retransmissionInterval;
    /**
     * Set when the first response reaches the waiter, so later sends neither replace the response
     * nor notify again.
     */
    private boolean inInvocation;

    private static final Category dbg = Category.getCategory(
        "com.ixretia.wasp.wsrm.provider.WSRMSourceMessage");

    protected static final WSRMSoapMessageSerializer messageSerializer =
            new WSRMSoapMessageSerializer();

    /**
     * Constructor
     * @param wsrmSequence wsrmSequence which should be used for sending the
     *                     message.
     * @param bookmark the invocation bookmark, which had been created during
     *                 request processing.
     * @param message SOAP message to send
     * @param sequenceNumber message number for WSRM
     * @param fault whether the message is a fault
     * @param sequence the underlying sequence
     * @param policy the WSRM policy of the message
     */
    public WSRMSourceMessage(IWSRMSourceSequence wsrmSequence, Bookmark bookmark,
        WaspSOAPMessage message, long sequenceNumber, boolean fault,
        ISequence sequence, WSRMPolicy policy)
    {
        this.wsrmSequence = wsrmSequence;
        messageRecord = sequence.createMessageRecord();
        messageRecord.setMessageNumber(sequenceNumber);
        messageData = new SourceMessageData();
        messageData.bookmark = bookmark;
        messageData.message = message;
        messageData.policy = policy;
        // The output addressing message ID becomes the correlation ID that ack later uses for a
        // one-way acknowledgement.
        AddressingHeaders outMIH = (AddressingHeaders)bookmark.getCurrentState()
            .getCallContext().getContextData().get("addressing.output");
        if (outMIH != null)
            messageData.correlationId = outMIH.messageID;
        messageData.fault = fault;
        messageRecord.setProviderData(messageData);

        messageMetadata = new SourceMessageMetadata();
        // This runs before retransmissionInterval is assigned, so the first resendTime is the
        // current time and the message is due at once.
        renewMessage();
        messageRecord.setProviderMetadata(messageMetadata);
        retransmissionInterval = policy.retransmissionInterval;
        this.sequence = sequence;
    }

    /**
     * Constructor called for unsent message reconstruction
     * @param sequence the underlying sequence
     * @param wsrmSequence the WSRM source sequence of the message
     * @param messageRecord the stored message record
     * @param processing processing used to reinitialize the bookmark
     */
    public WSRMSourceMessage(ISequence sequence,
        IWSRMSourceSequence wsrmSequence, 
        ISequence.MessageRecord messageRecord, Processing processing)
    {
        this.wsrmSequence = wsrmSequence;
        this.messageRecord = messageRecord;
        // Assumes the stored provider data and metadata were written by the first constructor;
        // other types fail the casts.
        messageData = (SourceMessageData)messageRecord.getProviderData();
        messageMetadata = (SourceMessageMetadata)messageRecord.getProviderMetadata();
        retransmissionInterval = messageData.policy.retransmissionInterval;
        this.sequence = sequence;
        // The restored bookmark must be reinitialized with the processing before its state is read
        // for the active output sequence.
        messageData.bookmark.init(processing);
        ISequence.setActiveOutputSequence(sequence, messageData.bookmark.getCurrentState()
            .getCallContext().getContextData());
    }

    public IWaitHandle getResponseWaitHandle()
    {
        // Each call replaces the handle, and only the latest one is notified. Once a handle
        // exists, doItsJob may take the short output path and renewMessage keeps the response.
        waitHandle = new WaitHandle();
        return waitHandle;
    }

    public void doItsJob()
    {
        // Counted before sending, so failed attempts count too.
        messageMetadata.sendCount++;
        try {
            WaspSOAPMessage m;
            // Clones under the message lock, which writeObject also takes, so each send works on
            // its own copy.
            synchronized (messageData.message) {
                m = (WaspSOAPMessage)messageData.message.clone();
            }
            Bookmark bookmark = messageData.bookmark;
            // The addressing setup and connection setting for this attempt go into a clone of the
            // bookmark state.
            Bookmark.CurrentState current = (Bookmark.CurrentState)bookmark.getCurrentState().clone();
            Map callContext = current.getCallContext().getContextData();

            setupMIH(current);
            callContext.put("connection.to", messageData.fault ? new Integer(3) : new Integer(2));
            Bookmark.InvocationState out = new Bookmark.InvocationState(current.getCallContext(),
                current.getMessageContextProperties(), m);
            out.setFault(messageData.fault);
            // processing type 1 always goes through the full output path
            if (current.getProcessingType() != 1 && waitHandle != null)
                out = bookmark.handleShortOutput(out);
            else
                out = bookmark.handleOutput(out);
            // With a waiter, a null result or any non-acknowledgement reply counts as the
            // response. Otherwise the reply headers are searched for a sequence acknowledgement.
            if (waitHandle != null && (out == null || isResponse(out.getMessage())))
            {
                synchronized (waitHandle) {
                    if (!inInvocation) {
                        inInvocation = true;
                        response = out;
                        received = Boolean.TRUE;
                        waitHandle.notify();
                    }
                }
            } else if (out != null) {
                WSRMSequenceAck ack = WSRMSerializationHelper.deserializeSequenceAck(
                        out.getMessage().getSOAPPart().getEnvelope().getHeader());
                if (ack != null) {
                    wsrmSequence.ackSentMessage(ack);
                }
            }
        } catch (Throwable e) {
            // Every failure is swallowed and logged. resendTime is not changed here, so the next
            // attempt depends on renewMessage.
            dbg.debug("Can't send message, will try later" +
                getDescription(), e);
        }
    }

    public void renewMessage()
    {
        // With a 5000 ms interval at time T, the message becomes due at T+5000.
        messageMetadata.resendTime = System.currentTimeMillis() + retransmissionInterval;
        if (waitHandle == null)
            response = null;
    }

    public long getMessageNumber()
    {
        return messageRecord.getMessageNumber();
    }

    public String toString()
    {
        return "Source message, id=" + getMessageNumber() + 
            ", sequence=" + wsrmSequence.getID();
    }

    public String getDescription()
    {
        return " |id=" + getMessageNumber() + ", sequence=" + wsrmSequence.getID();
    }

    public int compareTo(Object o) {
        // Earlier resendTime sorts first: if the other message is due at 2000 and this one at
        // 1000, the difference 1000 is positive and -1 is returned.
        if (((WSRMSourceMessage)o).messageMetadata.resendTime
                - messageMetadata.resendTime > 0)
            return -1;
        else if (((WSRMSourceMessage)o).messageMetadata.resendTime
                - messageMetadata.resendTime < 0)
            return 1;
        return 0;
    }

    public long getResendTime()
    {
        return messageMetadata.resendTime;
    }

    public void ack()
    {
        // The bookmark gets a one-way acknowledgement only when a correlation ID was captured and
        // the call context has a "oneway.method" entry.
        if (messageData.correlationId != null && isOneWay())
            messageData.bookmark.oneWayAck(messageData.correlationId);
        synchronized (messageRecord) {
            messageRecord.setDelivered(true);
            // Dropping the provider data releases the stored message once it is delivered.
            messageRecord.setProviderData(null);
        }
    }

    protected boolean isLast()
    {
        // When the sequence reports a last message, this message number becomes the sequence
        // length. For example, with length 7, message 7 is last, and a length of -1 (unknown)
        // means no message is last.
        if (sequence.isLastMessage())
            sequence.setLength(getMessageNumber());
        long l = sequence.getLength();
        if (l != -1)
            return getMessageNumber() == l;
        return false;
    }

    public int getSendCount()
    {
        return messageMetadata.sendCount;
    }

    private final boolean isOneWay()
    {
        return messageData.bookmark.getCurrentState().getCallContext().getContextData()
            .get("oneway.method") != null;
    }
   
    public ISequence.MessageRecord getMessageRecord()
    {
        return messageRecord;
    }

    public WSRMPolicy getPolicy()
    {
        return messageData.policy;
    }

    /**
     * Blocks callers on the waitHandle monitor until doItsJob sets received. The while loop guards
     * against spurious wakeups.
     */
    private class WaitHandle
        implements IWaitHandle
    {
        public void waitOn()
        {
            synchronized (waitHandle) {
                try {
                    while(received == null)
                        waitHandle.wait();
                } catch (InterruptedException e) {
                    // After an interrupt the wait ends early, so getResponse may return null.
                    dbg.warn("Wait for respone interrupted", e);
                }
            }
        }

        public Object getResponse()
        {
            synchronized (waitHandle) {
                waitOn();
                return response;
            }
        }
    }

    /**
     * Builds an absolute URL from the request schema and the service endpoint path. A malformed
     * URL is logged and gives null.
     */
    private final String getReverseUrl(Bookmark.CurrentState current)
    {
        Map callContext = current.getCallContext().getContextData();
        // reverse URL is only known for processing type 2
        if (current.getProcessingType() == 2) {
            String schema = (String)callContext.get(
                "serverbookmark.request.schema");
            String reversePath = current.getServiceEndpointContext().getServiceEndpoint().getPath();
            try {
                return Wasp.getAbsolutePath(schema, reversePath);
            } catch (MalformedURLException e) {
                dbg.warn(e);
            }
        }
        return null;
    }

    private final void setupMIH(Bookmark.CurrentState current)
    {
        // Only for processing type 2, existing from, faultTo and replyTo addresses are kept and
        // only missing ones point at the reverse URL. That URL may be null.
        if (current.getProcessingType() == 2) {
            Map callContext = current.getCallContext().getContextData();

            AddressingHeaders h = (AddressingHeaders)callContext.get("addressing.output");
            if (h == null) h = new AddressingHeaders(null);
            String reverseURL = getReverseUrl(current);
            EndpointReference to = new EndpointReference(reverseURL);
            if (h.from == null)
                h.from = to;
            if (h.faultTo == null)
                h.faultTo = to;
            if (h.replyTo == null)
                h.replyTo = to;
            // Stored back because h may be a newly created header object.
            callContext.put("addressing.output", h);
        }
    }

    public static class SourceMessageData
        implements Serializable
    {
        private static final long serialVersionUID = 436248573112499033L;

        public Bookmark bookmark; 
        /**
         * Skipped by default serialization; writeObject and readObject carry it as bytes.
         */
        public transient WaspSOAPMessage message;
        public WSRMPolicy policy;
        public String correlationId;
        public boolean fault;

        private SourceMessageData()
        {
        }


        private void writeObject(ObjectOutputStream s) throws IOException {
            // Default fields come first and the message bytes second. readObject must read them in
            // that same order.
            s.defaultWriteObject();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            WaspSOAPMessage m;
            synchronized (message) {
                m = (WaspSOAPMessage)message.clone();
            }
            messageSerializer.store(m, bos);
            bos.close();
            s.writeObject(bos.toByteArray());
        }


        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException
        {
            s.defaultReadObject();
            byte[] soapMessage = (byte[])s.readObject();

            message = messageSerializer.load(new ByteArrayInputStream(soapMessage));
        }
    }

    /**
     * Per-message scheduling state stored as the record provider metadata. sendCount grows with
     * each doItsJob, and resendTime is set by renewMessage.
     */
    private static class SourceMessageMetadata
        implements Serializable
    {
        private static final long serialVersionUID = 446248573112499033L;

        public int sendCount;
        public long resendTime;
    }

    private static final boolean isResponse(SOAPMessage m)
    {
        // Any SOAP action other than the sequence acknowledgement one counts as an application
        // response.
        return !((WaspSOAPMessage)m).getSOAPAction().equals(WSRMConstants.LN_SEQUENCE_ACK);
    }

    public ISequence getSequence()
    {
        return sequence;
    }
}
