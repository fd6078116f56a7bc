package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimerTask;

import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.idoox.util.LongSet;
import org.ixretia.logging.Category;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * Destination side implementation of a WS-RM sequence.
 */
public final class WSRMDestinationSequenceImpl extends IWSRMDestinationSequence {

    /**
     * This field does not need to be stored since its contents are not
     * persistent.
     */
    private final WSRMMessageDeliverQueue deliverQueue = new WSRMMessageDeliverQueue(this);

    /**
     * This field does not need to be stored since its contents are not
     * persistent. At worst, this queue might be empty when we wake up
     * again. At worst, a new sequence ack might be sent if new messages
     * are delivered since the last sequence ack protocol exectuion took
     * place.
     */
    private final IWSRMSequenceQueue sequenceAckQueue  = new WSRMSequenceQueue("SEQUENCE ACK");

    /**
     * The persistent sequence object.
     */
    private final ISequence sequence;

    /**
     * The notifier for delivering unhandled messages.
     */
    private final IUnhandledMessageNotifier deliveryNotifier;

    /**
     * The notifier for transmitting unhandled messages (sequence acks).
     */
    private final IUnhandledMessageNotifier transmitNotifier;

    /**
     * Holds the producers for all deliver queues.
     */
    private final WSRMMessageProducers deliveryProducers;

    /**
     * Holds the producers for all transmit queues.
     */
    private final WSRMMessageProducers transmitProducers;

    /**
     * The id of the sequence.
     */
    private final String id;

    /**
     * This is a helper object used to reconstruct WSRM data structures
     * from SOAP messages.
     */
    private final WSRMDestinationSequences sequences;

    /**
     * Destination sequence inactivity timeout. Milliseconds.
     */
    private long inactivityTimeout;

    /**
     * Serializable state of this WSRMDestinationSequenceImpl.
     */
    private final SequenceState state = new SequenceState();

    /**
     * Timer task that checks the inactivity of this sequence.
     */
    private TimerTask currentTimerTask;

    /**
     * Default inactivity timeout. Milliseconds.
     */
    private static final long INACTIVITY_TIMEOUT_DEFAULT = 10 * 24 * 3600 * 1000l;

    /**
     * Default message log category.
     */
    private static final Category dbg = Category
        .getCategory("com.ixretia.wasp.wsrm.provider.WSRMDestinationSequenceImpl");

    /**
     * Default sequence expiration, counted from when it is set. Milliseconds.
     */
    private final static long EXPIRATION_DEFAULT = 1000l * 3600 * 24 * 365;

    /**
     * Creates WSRMDestinationSequence using the arguments.
     *
     * @param destinationSequence a sequence to process
     * @param transmitNotifier the transmission notifier
     * @param deliveryNotifier the delivery notifier
     * @param sequences a helper object used to reconstruct WSRM data structures
     *    from SOAP messages
     * @param deliveryProducers message producers offering deliver queue
     * @param transmitProducers message producers offering transmit queue
     */
    public WSRMDestinationSequenceImpl(ISequence destinationSequence,
        IUnhandledMessageNotifier transmitNotifier,
        IUnhandledMessageNotifier deliveryNotifier,
        WSRMDestinationSequences sequences,
        WSRMMessageProducers deliveryProducers,
        WSRMMessageProducers transmitProducers) {
        id = destinationSequence.getID();
        this.transmitNotifier = transmitNotifier;
        this.deliveryNotifier = deliveryNotifier;
        sequence = destinationSequence;
        // Provider data is set only when none exists, so a previously stored SequenceState is
        // kept; onSequenceLoad later copies it into this object's own state.
        synchronized (sequence) {
            if (sequence.getProviderData() == null) {
                sequence.setProviderData(state);
            }
        }
        this.sequences = sequences;
        // lastActivity must be set before schedule(), which computes the first timer delay from
        // it.
        destinationActivity();
        // Must be assigned before schedule() below reads it; each delivered message may later
        // replace it with its policy's value.
        inactivityTimeout = INACTIVITY_TIMEOUT_DEFAULT;
        this.deliveryProducers = deliveryProducers;
        this.transmitProducers = transmitProducers;
        // Registers both queues with the shared producers; only onExpire removes them again.
        deliveryProducers.add(deliverQueue);
        transmitProducers.add(sequenceAckQueue);
        schedule();
    }

    public ISequence getSequence() {
        return sequence;
    }

    /**
     * Does nothing; the sequence is fixed at construction.
     *
     * @param sequence the sequence to set
     */
    public void setSequence(ISequence sequence) {
    }

    public String getID() {
        return id;
    }

    /**
     * If the message is successfully queued for delivery, the method returns the wait
     * handle or null if there is no wait necessary. If the message cannot be enqued for
     * delivery, null is returned.
     */
    public IWaitHandle enqueueForDelivery(
        WSRMDestinationMessage destinationMessage, boolean waitForResponse, boolean waitForAck)
        throws WSRMSequenceException{
        // Treats the message as new (load == false), so its record is stored and added to the
        // sequence.
        return enqueueForDelivery(destinationMessage, waitForResponse, waitForAck, false);
    }

    /**
     * load is true only for records restored in onSequenceLoad; those are already in the sequence
     * and must not be stored or added twice.
     */
    private final IWaitHandle enqueueForDelivery(
        WSRMDestinationMessage destinationMessage, boolean waitForResponse, boolean waitForAck, boolean load)
        throws WSRMSequenceException {

        IWaitHandle ret = null;

        synchronized (sequence) {

            // check that the sequence is not terminated
            if (sequence.getState().equals(Sequence.State.BROKEN)) {
                throw new WSRMSequenceException(sequence.getID(),
                    WSRMSequenceException.FaultCode.SequenceTerminated);
            }

            // retrieve the inactivity timeout value or take the default one
            WSRMPolicy policy = destinationMessage.getPolicy();
            // The timeout follows the latest message: a message without a policy resets it to the
            // default even if an earlier policy set another value.
            long timeout = (policy != null)? policy.inactivityTimeout : INACTIVITY_TIMEOUT_DEFAULT;
            // The inactivity check was scheduled for the old timeout; schedule it for the new one.
            if (timeout != inactivityTimeout) {
                inactivityTimeout = timeout;
                if (currentTimerTask != null) {
                    currentTimerTask.cancel();
                }
                schedule();
            }
            destinationActivity();

            // The sequence might have exipired
            if (sequence.isExpired()) {
                // An expired sequence is aborted and the message is neither queued nor stored.
                sequence.abort(new SequenceException("Message delivered to expired sequence " + sequence, sequence));
                return null;
            }
        }

        // The wait handle is read outside the lock; it is returned only if the message passes the
        // checks below.
        if (waitForResponse) {
            ret = destinationMessage.getResponseWaitHandle();
        }

        // The lock was released above, so the sequence state may have changed before this second
        // block runs.
        synchronized (sequence) {

            boolean deliver = deliverQueue.canDeliver(destinationMessage);

            // A rejected message leaves the sequence untouched: nothing is stored and no
            // transaction is opened.
            if (deliver == false) {
                return null;
            }

            // Storing the record, queueing, fixing the length and updating the state form one
            // transaction, so a failure in any step rolls back all of them.
            sequence.beginTransaction();
            try {
                // messages being loaded are already stored in the sequence
                if (!load) {
                    ISequence.MessageRecord messageRecord = destinationMessage.getMessageRecord();
                    messageRecord.store();
                    // add to sequence
                    sequence.addMessageRecord(messageRecord);
                }
                // -1 means the length is not known yet. The message flagged last fixes it: if last
                // is number 5, the length becomes 5 and a later message number 6 fails with
                // LastMessageNumberExceeded.
                if (sequence.getLength() == -1) {
                    if (destinationMessage.isLast()) {
                        sequence.setLength(destinationMessage.getMessageNumber());
                    }
                } else {
                    if (destinationMessage.getMessageNumber() > sequence.getLength()) {
                        sequence.rollbackTransaction();
                        throw new WSRMSequenceException(sequence.getID(),
                            WSRMSequenceException.FaultCode.LastMessageNumberExceeded);
                    }
                }
                deliverQueue.deliver(destinationMessage);
                updateState();

                // The sequence, including the provider state with lastActivity, is stored before
                // the commit.
                sequence.store();
            } catch (RuntimeException e) {
                sequence.rollbackTransaction();
                throw e;
            } catch (WSRMSequenceException e) {
                sequence.rollbackTransaction();
                throw e;
            }
            sequence.commitTransaction();
        }
        // The sender is notified only after the commit and outside the lock.
        deliveryNotifier.notifySender();
        return ret;
    }

    /**
     * Enqueues the IWSRMMessage message form delivery.
     *
     * @param message the message to be enqueued for deliver
     */
    public void deliverMessage(IWSRMMessage message) {
        // Unlike enqueueForDelivery, this opens no transaction and stores nothing.
        deliverQueue.enqueueMessageForAck(message);
        deliveryNotifier.notifySender();
    }

    public void messageDelivered(long messageNumber) {
        synchronized (sequence) {
            sequence.beginTransaction();
            try {
                // Removing the acknowledged message from the deliver queue can make updateState
                // switch the sequence to COMPLETE.
                deliverQueue.ackMessage(messageNumber);
                updateState();
                sequence.store();
            } catch (RuntimeException e) {
                sequence.rollbackTransaction();
                throw e;
            }
            sequence.commitTransaction();
        }
        deliveryNotifier.notifySender();
    }

    /**
     * Assembles a WSRMSequenceAck and enqueues WSRMSequenceAckMessage
     * for sending.
     */
    public void sendSequenceAckToSource(Bookmark bookmark, MessageFactory messageFactory) {
        // The ranges are read under the sequence lock before the activity timestamp is refreshed.
        WSRMSequenceAck sequenceAck = createWsrmSequenceAck();
        destinationActivity();
        try {
            SOAPMessage ackMessage = messageFactory.createMessage();
            // The ack queue is not persisted, so a queued ack is lost on restart.
            sequenceAckQueue.enqueue(
                new WSRMSequenceAckMessage(bookmark, ackMessage, sequenceAck));
            transmitNotifier.notifySender();
        } catch (SOAPException e) {
            // If the SOAP message cannot be created, the error is only logged and no ack is
            // queued.
            dbg.error("Can't create ack messge", e);
        }
    }

    /**
     * An expiration is set only once: an existing value is never overwritten. Otherwise the
     * policy's value is used, else the default from now.
     */
    private final void handleExpiration(ISequence sequence, WSRMPolicy policy) {
        // set the expiration from the policy or the default one if none is set yet
        Date expires = sequence.getExpires();
        if (expires == null) {
            expires = (policy != null)? policy.expires : null;
            expires = (expires != null)? expires : new Date(System.currentTimeMillis() + EXPIRATION_DEFAULT);
            sequence.setExpires(expires);
        }
    }

    private WSRMDestinationMessage initializeDestinationMessage(ISequence.MessageRecord messageRecord, Processing processing) {
        return new WSRMDestinationMessage(messageRecord, this, processing);
    }

    public WSRMDestinationMessage initializeDestinationMessage(
        Bookmark bookmark, SOAPMessageContext messageContext, WSRMSequence sequence,
        boolean client, boolean fault, WSRMPolicy policy) {

        WaspSOAPMessage waspSOAPMessage = (WaspSOAPMessage) messageContext.getMessage();
        WaspSOAPMessage cloneMessage;
        // clone the message to avoid concurrent access to it
        synchronized (waspSOAPMessage) {
            // The clone is made under the message's own lock so the stored copy cannot change
            // while other threads touch the original.
            cloneMessage = (WaspSOAPMessage) waspSOAPMessage.clone();
        }

        synchronized (this.sequence) {
            if (!this.sequence.isExpired()) {
                handleExpiration(this.sequence, policy);
            }
            // The parameter sequence (the parsed header) supplies the last flag and the message
            // number; this.sequence is the persistent sequence.
            return new WSRMDestinationMessage(
                cloneMessage,
                bookmark,
                this.sequence, this,
                sequence.lastMessage, sequence.messageNumber,
                client, fault,
                policy);
        }
    }

    /**
     * Assembles WSRMSequenceAck based on maintained SequenceInformation.
     *
     * @return the assembled XWSRMSequenceAck
     */
    WSRMSequenceAck createWsrmSequenceAck() {
        synchronized (sequence) {
            ArrayList ranges = new ArrayList();
            // The points describe the set of received message numbers. Type 0 is a single number,
            // type 1 opens a range closed by the next point, and any other type is taken as a
            // range starting at 1. For example, points 1(type 1), 3, 5(type 0) give the ranges
            // [1,3] and [5,5].
            Iterator i = sequence.getMessageNumbers().getPoints();

            while (i.hasNext()) {
                LongSet.LongPoint point = (LongSet.LongPoint) i.next();

                // 0: single number, 1: start of a range closed by the next point
                if (point.getType() == 0) {
                    ranges.add(new WSRMAcknowledgementRange(point.getValue(), point.getValue()));
                }
                else
                    if (point.getType() == 1) {
                        ranges.add(new WSRMAcknowledgementRange(point.getValue(),
                            ((LongSet.LongPoint) i.next()).getValue()));
                    }
                    else {
                        ranges.add(new WSRMAcknowledgementRange(1L, point.getValue()));
                    }
            }
            return new WSRMSequenceAck(
                sequence.getID(),
                (WSRMAcknowledgementRange[]) ranges.toArray(new WSRMAcknowledgementRange[0]));
        }
    }

    public void onSequenceLoad(ISequence sequence) {
        // The lock is on the passed sequence, which shadows the field of the same name.
        synchronized (sequence) {

            SequenceState sequenceState = (SequenceState) sequence.getProviderData();

            // Completed output sequences are not restored.
            if (sequence.isOutput() &&
                sequence.getState().equals(Sequence.State.COMPLETE)) {
                return;
            }

            // Copying into the field object and attaching it again makes later updates reach the
            // same instance that is stored.
            if (sequenceState != null) {
                state.init(sequenceState);
                sequence.setProviderData(state);
            }

            long last = sequence.getLength();

            WSRMDestinationMessage lastMessage = null;
            Iterator i = sequence.getUndeliveredMessageRecords();
            while (i.hasNext()) {
                ISequence.MessageRecord messageRecord = (ISequence.MessageRecord) i.next();
                WSRMDestinationMessage destinationMessage = initializeDestinationMessage(
                    messageRecord, sequence.getProcessing());

                if (messageRecord.getMessageNumber() != last) {
                    try {
                        // A failing record is only logged; loading continues with the remaining
                        // records.
                        enqueueForDelivery(destinationMessage, false, false, true);
                    } catch (WSRMSequenceException e) {
                        dbg.error("Can't deliver message", e);
                    }
                } else {
                    lastMessage = destinationMessage;
                }
            }
            // the last message is enqueued after all the others, if present
            if (lastMessage != null) {
                try {
                    enqueueForDelivery(lastMessage, false, false, true);
                } catch (WSRMSequenceException e) {
                    dbg.error("Can't deliver message", e);
                }
            }
        }
    }

    /**
     * Updates the state of the destination sequence. The result must
     * be stored in the backing storage.
     */
    private final void destinationActivity() {
        state.lastActivity = System.currentTimeMillis(); // update inactivity timestamp
    }

    /**
     * Logs passed message.
     *
     * @param message the message prefix
     * @param msg the message to log
     */
    private final void debug(String message, IWSRMMessage msg) {
        if (msg == null) {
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
            // Delay until the timeout is reached, at least 500 ms. With lastActivity 1000 ms ago
            // and a timeout of 3000 ms, the delay is 2000 ms; if the timeout has already passed,
            // it is 500 ms.
            long delay = state.lastActivity + inactivityTimeout - time;
            if (delay < MIN_DELAY) {
                delay = MIN_DELAY;
            }
            // Replaces the previous task reference, so destroy() cancels only the most recently
            // scheduled task.
            currentTimerTask = new IWSRMSequence.SequenceTimerTask(this);
            IWSRMSequence.timer
                .schedule(currentTimerTask, delay);
        }
    }

    /**
     * Is triggered when inactivity timeout expires.
     */
    final void checkActivity() {
        long time = System.currentTimeMillis();
        if (sequence != null) {
            synchronized (sequence) {
                // Does nothing unless the full timeout has passed since the last activity.
                if (time - state.lastActivity >= inactivityTimeout) {
                    sequence.expire();
                    onExpire();
                    sequence.abort(new SequenceException("Inactivity timeout exceeded", sequence));
                }
            }
        }
    }

    /**
     * Updates the state of the sequence based on the deliver queue
     * and the internal state.
     */
    private final void updateState() {
        synchronized (sequence) {
            long notSendMessages = deliverQueue.size();
            // OPEN while messages are still in the deliver queue.
            Sequence.State state = Sequence.State.OPEN;
            if (!sequence.isExpired()) {
                if (notSendMessages == 0) {
                    // COMPLETE requires the length to equal the current length and no undelivered
                    // records to remain; otherwise the state is DELIVERED.
                    if (sequence.getLength() == sequence.getCurrentLength() && !sequence.getUndeliveredMessageRecords().hasNext()) {
                        state = Sequence.State.COMPLETE;
                    } else {
                        state = Sequence.State.DELIVERED;
                    }
                }
                sequence.setState(state);
            } else {
                // An expired sequence is aborted instead of getting a new state.
                sequence.abort(new SequenceException("Sequence already expired", sequence));
            }
        }
    }

    /**
     * Is triggered when the timeout expires.
     */
    private final void onExpire() {
        synchronized (sequence) {
            // removes both the deliver and the transmit queue
            if (sequence.isExpired()) {
                deliveryProducers.remove(deliverQueue);
                transmitProducers.remove(sequenceAckQueue);
                sequences.onExpire(this);
            }
        }
    }

    /**
     * Destroys the destination object by cancelling its inactivity timer task.
     * Calling it more than once is harmless.
     */
    public void destroy() {
        // This cancels only the timer; the queues stay registered with the producers.
        if (currentTimerTask != null) {
            currentTimerTask.cancel();
        }
    }

    /**
     * Stored as the sequence's provider data, so it must remain serializable.
     */
    private static class SequenceState implements Serializable {
        /**
         * Changing this value makes previously stored states fail to deserialize.
         */
        private static final long serialVersionUID = 426248573112499033L;

        long lastSequenceNumber = 1; // cached sequnce number from sequnece record
        long lastActivity;

        final void init(SequenceState sequenceState) {
            lastSequenceNumber = sequenceState.lastSequenceNumber;
            lastActivity = sequenceState.lastActivity;
        }

    }
}
