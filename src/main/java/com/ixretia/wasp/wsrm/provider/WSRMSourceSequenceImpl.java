package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.TimerTask;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.SOAPException;

import org.idoox.util.RuntimeWrappedException;
import org.ixretia.logging.Category;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * Sequence implementation for source end of WSRM message delivery
 */
public final class WSRMSourceSequenceImpl extends IWSRMSourceSequence {

    // send queue
    private final IWSRMMessageSendQueue sendQueue = new WSRMMessageSendQueue(this);

    // ack waiting queue
    private final IWSRMMessageAckWaitQueue ackWaitQueue = new WSRMMessageAckWaitQueue(this);

    // persistent sequence object
    private final ISequence sequence;

    // callback for sequence state change notification
    private final IUnhandledMessageNotifier transmitNotifier;

    // sequence cache
    private final WSRMSourceSequences sequences;

    // timeout for inactive sequences
    private long inactivityTimeout;

    // sequence id
    private final String id;

    // sequence state
    private final SequenceState state = new SequenceState();

    // transmit producer
    private final WSRMMessageProducers transmitProducer;

    // timer task
    private TimerTask currentTimerTask;

    // defaults, in milliseconds
    private static final long INACTIVITY_TIMEOUT_DEFAULT = 10 * 24 * 60 * 60 * 1000L;

    // logging
    private static final Category dbg = Category.getCategory(WSRMSourceSequenceImpl.class.getName());

    // The default expire interval is set to 1 year
    private static final long EXPIRATION_DEFAULT = 365 * 24 * 60 * 60 * 1000L;

    /**
     * Keeps provider data already on the sequence so onSequenceLoad can restore counters from it;
     * otherwise this instance's state becomes the persisted link.
     */
    public WSRMSourceSequenceImpl(ISequence sequence,
                                  IUnhandledMessageNotifier speedUp,
                                  WSRMSourceSequences sequences,
                                  WSRMMessageProducers transmitProducer) {
        this.id = sequence.getID();
        this.transmitNotifier = speedUp;
        synchronized (sequence) {
            this.sequence = sequence;
            // link through sequence state to info after reload
            if (sequence.getProviderData() == null) {
                sequence.setProviderData(this.state);
            }
        }
        this.sequences = sequences;
        // Recorded before schedule() so the first inactivity delay is measured from construction.
        activity();
        this.inactivityTimeout = INACTIVITY_TIMEOUT_DEFAULT;
        this.transmitProducer = transmitProducer;
        // Both queues join the shared producer here and leave it only through onExpire.
        transmitProducer.add(sendQueue);
        transmitProducer.add(ackWaitQueue);
        schedule();
    }

    /**
     * Gets underlying persistent <code>ISequence</code> object.
     *
     * @return <code>ISequence</code> object associated with this sequence
     */
    public ISequence getSequence() {
        return sequence;
    }

    /**
     * Get GUID of sequence
     *
     * @return sequence GUID
     */
    public String getID() {
        return id;
    }

    /**
     * Puts sent message to acknowledge waiting queue.
     *
     * @param messageToSend message to wait for acknowledge
     */
    public void sendMessage(WSRMSourceMessage messageToSend) {
        ackWaitQueue.enqueue(messageToSend);
    }

    /**
     * Acknowledges sent message.
     *
     * @param ack acknowledge information
     *
     * @throws WSRMSequenceException original error
     */
    public void ackSentMessage(WSRMSequenceAck ack)
        throws WSRMSequenceException {
        // Order is ack, state update, store, then commit; any exception rolls back the whole
        // transaction before it propagates.
        synchronized (sequence) {
            activity();
            sequence.beginTransaction();
            try {
                ackWaitQueue.ack(ack);
                updateState();
                sequence.store();
            }
            catch (RuntimeException t) {
                sequence.rollbackTransaction();
                throw t;
            }
            catch (WSRMSequenceException se) {
                sequence.rollbackTransaction();
                throw se;
            }
            catch (Exception e) {
                sequence.rollbackTransaction();
                throw new RuntimeWrappedException(e);
            }
            sequence.commitTransaction();
        }

        // Sender is woken only after commit and outside the sequence lock.
        transmitNotifier.notifySender();
    }

    /**
     * Enqueues message for sending
     *
     * @param messageToSend message to send
     * @param waitForResponse if true then <code>IWaitHandle</code> is returned
     * @param waitForAck if true then <code>IWaitHandle</code> is returned
     *
     * @return handle for waiting for event
     */
    public IWaitHandle enqueueForSend(WSRMSourceMessage messageToSend, boolean waitForResponse, boolean waitForAck) {
        return enqueueForSend(messageToSend, waitForResponse, waitForAck, false);
    }

    private final IWaitHandle enqueueForSend(WSRMSourceMessage messageToSend, boolean waitForResponse, boolean waitForAck, boolean load) {
        synchronized (sequence) {
            // A broken sequence rejects sends before the timeout or activity time is touched.
            if (sequence.getState().equals(ISequence.State.BROKEN)) {
                throw new IllegalStateException("Can't send messages using broken sequence " + sequence);
            }
            WSRMPolicy policy = messageToSend.getPolicy();
            // Each enqueued message overrides the sequence timeout; a message without policy
            // resets it to the default.
            long timeout = policy != null ? policy.inactivityTimeout : INACTIVITY_TIMEOUT_DEFAULT;
            // The inactivity check was scheduled for the old timeout; schedule it for the new one.
            if (timeout != inactivityTimeout) {
                inactivityTimeout = timeout;
                if (currentTimerTask != null) {
                    currentTimerTask.cancel();
                }
                schedule();
            }
            // Activity is recorded before the expiry check, so a rejected send still refreshes the
            // timestamp.
            activity();
            if (sequence.isExpired()) {
                throw new IllegalStateException("Can't send messages using expired sequence " + sequence);
            }
        }
        // response wait handle
        IWaitHandle ret = null;
        if (waitForResponse || waitForAck) {
            // One handle serves both response and acknowledgement waiting; null when neither is
            // requested.
            ret = messageToSend.getResponseWaitHandle();
        }
        synchronized (sequence) {
            // Once the length is fixed and a last delivered number is known, a message number past
            // the length is refused.
            if (sequence.getLength() != -1L &&
                sequence.getLastDeliveredMessageNumber() != 0L &&
                messageToSend.getMessageNumber() > sequence.getLength()) {
                throw new IllegalStateException("Last message already sent in sequence " + sequence);
            }
            sequence.beginTransaction();
            try {
                sendQueue.enqueue(messageToSend);
                // last message seen => set sequence length
                if (sequence.getLength() == -1L && messageToSend.isLast()) {
                    sequence.setLength(messageToSend.getMessageNumber());
                }
                // store record of a new message; loaded messages are already stored
                if (!load) {
                    ISequence.MessageRecord messageRecord = messageToSend.getMessageRecord();
                    messageRecord.store();
                    sequence.addMessageRecord(messageRecord);
                }
                updateState();
                sequence.store();
            }
            catch (RuntimeException t) {
                sequence.rollbackTransaction();
                throw t;
            }
            catch (Exception e) {
                sequence.rollbackTransaction();
                throw new RuntimeWrappedException(e);
            }
            sequence.commitTransaction();
        }

        transmitNotifier.notifySender();
        return ret;
    }

    /**
     * Resend message later
     *
     * @param message message to resend
     */
    public void resendLater(IWSRMMessage message) {
        // schedule for retry processing
        sendQueue.enqueue(message);
    }

    public WSRMSourceMessage initializeSourceMessage(Bookmark bookmark,
                                                     SOAPMessageContext messageContext,
                                                     boolean fault,
                                                     boolean waitForResponse,
                                                     boolean waitForAck,
                                                     WSRMPolicy policy) {
        WaspSOAPMessage waspSOAPMessage = (WaspSOAPMessage)messageContext.getMessage();
        WaspSOAPMessage cloneMessage;
        // The sequence header goes into the clone, which the new source message carries.
        synchronized (waspSOAPMessage) {
            cloneMessage = (WaspSOAPMessage)waspSOAPMessage.clone();
        }
        synchronized (sequence) {
            long sequenceNumber = sequence.getCurrentMessageNumber();
            // take the underlying sequence message number if known, otherwise use the local counter
            if (sequenceNumber != -1L) {
                // A known sequence counter overwrites the local one; otherwise post-increment
                // hands out 1, 2, 3 from the initial 1.
                state.lastSequenceNumber = sequenceNumber;
            }
            else {
                sequenceNumber = state.lastSequenceNumber++;
            }
            WSRMSourceMessage sourceMessage = new WSRMSourceMessage(this,
                                                                    bookmark,
                                                                    cloneMessage,
                                                                    sequenceNumber,
                                                                    fault,
                                                                    sequence,
                                                                    policy);
            // Fills expiry once: sequence value, else policy value, else the default.
            if (!sequence.isExpired()) {
                handleExpiration(sequence, policy);
            }
            // Built after handleExpiration so the header carries the expiry just set.
            WSRMSequence wsrmSequence = new WSRMSequence(sequence.getID(), sequenceNumber, sourceMessage.isLast(), sequence.getExpires());
            try {
                WSRMSerializationHelper.serializeSequence(cloneMessage.getSOAPPart().getEnvelope().getHeader(), wsrmSequence);
            }
            catch (SOAPException e) {
                throw new RuntimeWrappedException(e);
            }
            return sourceMessage;
        }
    }

    private final void handleExpiration(ISequence sequence, WSRMPolicy policy) {
        Date expires = sequence.getExpires();

        if (expires == null) {
            expires = policy != null ? policy.expires : null;

            if (expires == null) {
                // Default is one year after this moment.
                expires = new Date(System.currentTimeMillis() + EXPIRATION_DEFAULT);
            }
            sequence.setExpires(expires);
        }
    }

    private WSRMSourceMessage initializeSourceMessage(ISequence.MessageRecord messageRecord, Processing processing) {
        return new WSRMSourceMessage(sequence, this, messageRecord, processing);
    }

    /**
     * Called when persistent <code>ISequence</code> was loaded.
     * All undelivered messages are enqueued for sending, the last one after all others.
     *
     * @param sequence persistent sequence
     */
    public void onSequenceLoad(ISequence sequence) {
        // Completed output sequences are left unloaded and get no queued messages.
        synchronized (sequence) {
            SequenceState sequenceState = (SequenceState)sequence.getProviderData();
            // skip completed output sequences
            if (sequence.isOutput()
                && sequence.getState().equals(ISequence.State.COMPLETE)) {
                return;
            }
            if (sequenceState != null) {
                state.init(sequenceState);
                sequence.setProviderData(state);
            }
            long last = sequence.getLength();
            WSRMSourceMessage lastMessage = null;
            for (Iterator i = sequence.getUndeliveredMessageRecords(); i.hasNext();) {
                ISequence.MessageRecord messageRecord = (ISequence.MessageRecord)i.next();
                // handle undelivered messages
                WSRMSourceMessage sourceMessage = initializeSourceMessage(messageRecord, sequence.getProcessing());
                // send all messages except last message
                if (messageRecord.getMessageNumber() != last) {
                    // load=true, so stored records are only queued again, not persisted again.
                    enqueueForSend(sourceMessage, false, false, true);
                }
                else {
                    lastMessage = sourceMessage;
                }
            }
            if (lastMessage != null) {
                // The message whose number equals the length is queued after all others, keeping
                // it last in the send queue.
                enqueueForSend(lastMessage, false, false, true);
            }
        }
    }

    private final void activity() {
        state.lastActivity = System.currentTimeMillis();
    }

    private final void debug(String message, IWSRMMessage msg) {
        if (msg == null)
        {
            return;
        }
        dbg.debug(message + msg.toString());
    }

    void schedule() {
        long time = System.currentTimeMillis();
        synchronized (sequence) {
            if (sequence.isExpired()) {
                return;
            }
            // Example: lastActivity 10000, timeout 864000, now 20000 gives 854000; a past-due time
            // gives the 500 floor.
            long delay = state.lastActivity + inactivityTimeout - time;
            if (delay < MIN_DELAY) {
                delay = MIN_DELAY;
            }
            // Only the newest task is kept, so destroy() can cancel only that one.
            currentTimerTask = new IWSRMSequence.SequenceTimerTask(this);
            IWSRMSequence.timer.schedule(currentTimerTask, delay);
        }
    }

    final void checkActivity() {
        long time = System.currentTimeMillis();
        if (sequence == null) {
            return;
        }
        synchronized (sequence) {
            // Expiry path: expire(), then the listener, then abort to free underlying resources.
            if (time - state.lastActivity >= inactivityTimeout) {
                sequence.expire();

                // call expiration listener
                onExpire();
                // free underlying resources
                sequence.abort(new SequenceException("Inactivity timeout exceeded", sequence));
            }
        }
    }

    private final void updateState() {
        synchronized (sequence) {
            // Zero means nothing waits to be sent or acknowledged.
            long notSendMessages = sendQueue.size() + ackWaitQueue.size();
            Sequence.State state = Sequence.State.OPEN;
            if(!sequence.isExpired()) {
                if (notSendMessages == 0) {
                    // Equal length and current length means COMPLETE; otherwise drained queues
                    // mean only DELIVERED.
                    if (sequence.getLength() == sequence.getCurrentLength()) {
                        state = Sequence.State.COMPLETE;
                    } else {
                        state = Sequence.State.DELIVERED;
                    }
                }
                sequence.setState(state);
            } else {
                // An expired sequence is aborted instead of having its state changed.
                sequence.abort(new SequenceException("Sequence already expired", sequence));
            }
        }
    }

    /**
     * Called when sequence expires
     */
    private final void onExpire() {
        synchronized (sequence) {
            // Producers and the cache entry are dropped only for an expired sequence.
            if(sequence.isExpired()) {
                // remove producers
                transmitProducer.remove(ackWaitQueue);
                transmitProducer.remove(sendQueue);
                // remove sequence id cache
                sequences.onExpire(this);
            }
        }
    }

    /**
     * Destroys sequence. Cancel timer.
     *
     */
    public void destroy() {
        // Only the timer stops; the queues stay registered with the producer.
        if (currentTimerTask != null) {
            currentTimerTask.cancel();
        }
    }

    /**
     * Serialized as provider data of the persistent sequence so numbering and activity time
     * survive a reload.
     */
    private static class SequenceState implements Serializable {

        // serial version UID
        private static final long serialVersionUID = 456248573112499033l;

        // next number to send
        long lastSequenceNumber;

        // last activity
        long lastActivity;

        SequenceState() {
            // Numbering starts at 1 when the sequence supplies no number.
            this.lastSequenceNumber = 1L;
        }

        /**
         * Copies both fields; used when a reloaded sequence replaces its stored state with this
         * instance's.
         */
        final void init(SequenceState sequenceState) {
            this.lastSequenceNumber = sequenceState.lastSequenceNumber;
            this.lastActivity = sequenceState.lastActivity;
        }
    }
}
