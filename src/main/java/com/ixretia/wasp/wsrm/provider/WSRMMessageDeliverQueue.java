package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.idoox.util.LongSet;
import org.ixretia.logging.Category;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;

/**
 * Holds destination messages until they may go to the application, and also tracks delivered
 * messages waiting for their ack. The TreeSet orders queued messages by their own compareTo.
 */
public class WSRMMessageDeliverQueue
    implements IWSRMMessageDeliverQueue, IWSRMMessageDeliverAckQueue {
    // queue of delivered messages - messages ready for delivering to application
    private final TreeSet messages = new TreeSet();
    // map of waiting (delivered, but not acked messages) - we need to wait for this messages 
    // when AtMostOnce and all entering messages must be waited until previous are send to 
    // application.
    private final Map waitForAck = new HashMap();

    /**
     * Number of the in-order message handed out by next() but not yet acked; -1 means none. While
     * it is set, next() hands out nothing more in order mode.
     */
    private long processedMessageNumber = -1;

    private WSRMPolicy policy;
    private final IWSRMDestinationSequence wsrmSequence;

    // used when AtmostOnce for course to put only once
    // is always wsrmSequence.getSequence() synchronized
    private boolean lastReceived;

    private static final Category dbg = Category
            .getCategory("com.ixretia.wasp.wsrm.provider.WSRMMessageDeliverQueue");

    public WSRMMessageDeliverQueue(IWSRMDestinationSequence wsrmSequence) {
        this.wsrmSequence = wsrmSequence;
    }

    /**
     * A message without a policy keeps the one set earlier. notify wakes a single thread waiting
     * on the queue.
     */
    public void deliver(WSRMDestinationMessage message) {
        WSRMPolicy policy = message.getPolicy();
        if (policy != null) this.policy = policy;
        
        synchronized (messages) {
            messages.add(message);
            messages.notify();
        }
    }

    /**
     * Returns false, after unblocking the message, whenever it must be dropped. The sequence lock
     * is held so the checks and the lastReceived update are not interleaved with next().
     */
    public boolean canDeliver(WSRMDestinationMessage message) {
        synchronized (wsrmSequence.getSequence()) {
            if (message.getPolicy() != null) policy = message.getPolicy();

            // filter out messages from already completed sequnce
            ISequence sequence = wsrmSequence.getSequence();
            // Once a sequence is complete, every further message for it is dropped.
            if (sequence.getState().equals(Sequence.State.COMPLETE)) {
                message.unblock();
                return false;
            }

            // if inOrder analyze messages and detect if it is first
            if (inOrder()) {
                // With in-order delivery, a number at or below the last delivered one was already
                // delivered.
                if (message.getMessageNumber() <= getLastMessageNumber()) {
                    message.unblock();
                    return false;
                }
            } else {
                LongSet longSet = wsrmSequence.getSequence().getMessageNumbers();

                if (atMostOnce()) {
                    // test for same messages
                    if(longSet.contains(message.getMessageNumber())) {
                        message.unblock();
                        return false;
                    }

                    if (atLeastOnce()) {
                        // find if this was last message and all messages are already in batch so can be dropped
                        long len = sequence.getLength();
                        // True only when the received numbers form exactly 1..len with no gap,
                        // e.g. len 3 and {1,2,3}.
                        if (isAllMessagesReceived(longSet, len)) {
                            message.unblock();
                            return false;
                        }
                    } else {
                        // atMostOnce
                        if (lastReceived) {
                            message.unblock();
                            return false;
                        }
                        
                        // After the last message is seen, any later arrival is dropped by the
                        // check above.
                        if (message.isLast()) lastReceived = true;
                    }
               }
            }

            // A message equal by compareTo to one already queued is a duplicate.
            synchronized (messages) {
                if (messages.contains(message)) {
                    message.unblock();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Locks the sequence first and then the queue, the same order as canDeliver. Returns null if
     * the queue is empty or, in order mode, if the head is not next in line or an earlier message
     * still awaits its ack.
     */
    public IWSRMMessage next() {
        synchronized (wsrmSequence.getSequence()) {
            synchronized(messages) {
                if (messages.isEmpty()) {
                    return null;
                }

                WSRMDestinationMessage message = (WSRMDestinationMessage)messages.first();

                if (inOrder()) {
                    // E.g. last delivered 4: only message 5 may go out, so a head of 6 waits.
                    if (message.getMessageNumber() != getLastMessageNumber() + 1 ) {
                        return null;
                    }
                    // if some message waiting for ack, is's oK at most once, so stop diliveri message
                    if (processedMessageNumber != -1) return null;

                    // the message wich we are processing now (it am not acked yet)
                    processedMessageNumber = message.getMessageNumber();
                }

                if (message != null) {
                    // when sending ack it will send updated lastMessageNumber.
                    incrementLastMessageNumber();

                    // Removed before handing it to the sequence, so canDeliver no longer sees it
                    // as queued.
                    messages.remove(message);
                    wsrmSequence.deliverMessage(message);
                }
                return message;
            }
        }
    }
    
    /**
     * Keyed by message number, so a second message with the same number replaces the first.
     */
    public void enqueueMessageForAck(IWSRMMessage message) {
        synchronized (waitForAck) {
            waitForAck.put(new Long(message.getMessageNumber()), message);
        }
    }
    
    /**
     * Locks the queue and then the ack map. The record is marked delivered only when the number
     * was enqueued for ack.
     */
    public void ackMessage(long messageNumber) {
        synchronized (messages) {
            synchronized(waitForAck) {
                WSRMDestinationMessage message = (WSRMDestinationMessage)waitForAck.remove(new Long(messageNumber));

                // Only the ack for the in-flight in-order message releases next(). Acks for other
                // numbers leave it blocked.
                if (messageNumber == processedMessageNumber) {
                    processedMessageNumber = -1;
                    // tell messages to recheckMessage() for delivering if AtMostOnce is used (we are waiting for messages to get )
                    // also must be done after messageNumber set to -1 ***
                    waitForAck.notify();
                }
                
                if (message != null) {
                    ISequence.MessageRecord messageRecord = message.getMessageRecord();
                    messageRecord.setDelivered(true);
                    messageRecord.setProviderData(null);
                }
            }
        }
    }
    
    /**
     * deliveryAssurance is a bit set: 1 at most once, 2 at least once, 4 in order. Exactly once
     * needs both 1 and 2. A policy must be set before any of these are called.
     */
    private final boolean inOrder() {
        return (this.policy.deliveryAssurance & WSRMPolicy.DA_INORDER) == WSRMPolicy.DA_INORDER;
    }

    private final boolean atMostOnce() {
        return (this.policy.deliveryAssurance & WSRMPolicy.DA_ATMOSTONCE) == WSRMPolicy.DA_ATMOSTONCE;
    }

    private final boolean atLeastOnce() {
        return (this.policy.deliveryAssurance & WSRMPolicy.DA_ATLEASTONCE) == WSRMPolicy.DA_ATLEASTONCE;
    }

    private final boolean exactlyOnce() {
        return (this.policy.deliveryAssurance & 3) == 3;
    }

    /**
     * Counts the in-flight unacked message as well, so the size stays non-zero until its ack
     * arrives.
     */
    long size() {
        synchronized (messages) {
            return messages.size() + ( (processedMessageNumber != -1) ? 1:0);
        }
    }

    // tests if 1,2,..len number are in incoming messages.
    private final boolean isAllMessagesReceived(LongSet longSet, final long len) {
        // simple head iterration over Longset
        // we test if whole semiline lenght is compsed from messages list. (for example 1,2,3,546)
        long last = 0;
        // Point type 0 is a single number. Type 1 is a range lower bound, and the next point is
        // its upper bound. E.g. {1, 2-5} ends with last = 5. An empty set leaves last at 0.
        for (Iterator i=longSet.getPoints(); i.hasNext();) {
            LongSet.LongPoint point = (LongSet.LongPoint)i.next();

            switch(point.getType()) {
                case 0:
                    last++;
                    if (point.getValue() != last) return false;
                    break;
                case 1:
                    long lower = point.getValue();
                    long higher = ((LongSet.LongPoint)i.next()).getValue();
                    if (last + 1 != lower) return false;
                    last = higher;
                    break;
            }
        }

        if (last == len) return true;
        else return false;
    }

    /**
     * Reentrant when the caller already holds the sequence lock.
     */
    private final long getLastMessageNumber() {
        ISequence destinationSequence = wsrmSequence.getSequence();
        synchronized (destinationSequence) {
            if (destinationSequence!=null) {
                return destinationSequence.getLastDeliveredMessageNumber();
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Reads and writes under one lock, so two increments cannot both read the same value.
     */
    private final void incrementLastMessageNumber() {
        ISequence destinationSequence = wsrmSequence.getSequence();
        synchronized (destinationSequence) {
            if (destinationSequence!=null) {
                destinationSequence.setLastDeliveredMessageNumber(getLastMessageNumber() + 1);
            }
        }
    }

}
