/*
 * Keeps source messages that wait for acknowledgement in a TreeSet ordered by message number, with
 * every access synchronized on that set. A received SequenceAck removes and acknowledges each
 * covered message still queued, noting at most one InvalidAcknowledgement fault, which is thrown
 * only after all ranges are handled. next() hands out the lowest-numbered message once its resend
 * time has passed, calling renewMessage and putting it back so it keeps waiting until an ack
 * removes it.
 */
package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;

import java.util.Iterator;
import java.util.TreeSet;

import org.ixretia.logging.Category;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * Queue of source messages waiting for acknowledgement, ordered by message number.
 */
public class WSRMMessageAckWaitQueue implements IWSRMMessageAckWaitQueue {
    /**
     * Entries compare and are equal by message number alone, so a probe Entry with a null message
     * finds or removes the stored one; adding a number already present keeps the existing entry.
     */
    TreeSet messages = new TreeSet();
    IWSRMSourceSequence wsrmSequence;

    private static final Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMMessageAckWaitQueue");

    public WSRMMessageAckWaitQueue(IWSRMSourceSequence sourceSequence) {
        this.wsrmSequence = sourceSequence;
    }

    public void enqueue(WSRMSourceMessage message) {
        synchronized (messages) {
            // Also called from next() while the monitor on messages is held, which works because
            // Java monitors are reentrant.
            messages.add(new Entry(new Long((message).getMessageNumber()), message));
        }

    }

    public void ack(WSRMSequenceAck ack) throws WSRMSequenceException {
        // Processes a received SequenceAck: every acknowledged message still waiting
        // in the queue is removed and marked as acknowledged.
        WSRMSequenceException exception = null;

        synchronized (messages) {
            for (int i = 0; i < ack.ranges.length; i++) {
                WSRMAcknowledgementRange range = ack.ranges[i];
                ISequence rangeSequence = wsrmSequence.getSequence();
                long lower = range.getLower();
                long upper = range.getUpper();
                // only numbers from 1 up to the current length can have been sent
                long first = Math.max(lower, 1L);
                long last = Math.min(upper, rangeSequence.getCurrentLength());
                if (lower <= upper && (lower < first || upper > last)
                    && !rangeSequence.getState().equals(Sequence.State.COMPLETE)) {
                    if (exception == null) {
                        exception = new WSRMSequenceException(ack.identifier,
                            WSRMSequenceException.FaultCode.InvalidAcknowledgement);
                    }
                }
                // Each number in the clamped range is either reported as never sent, or removed
                // from the queue and acknowledged.
                for (long j = first; j <= last; j++) {
                    ISequence sourceSequence = wsrmSequence.getSequence();
                    if (!sourceSequence.getState().equals(Sequence.State.COMPLETE) && sourceSequence.getMessageState(j) == Sequence.MessageState.NOT_PRESENT) {
                        // an acknowledgement for a message that was never sent, report an
                        // InvalidAcknowledgement fault
                        if (exception == null) {
                            exception = new WSRMSequenceException(ack.identifier,
                                WSRMSequenceException.FaultCode.InvalidAcknowledgement);
                        }
                    } else {
                        WSRMSourceMessage message = findMessage(j);
                        // ack() is called only when the entry was still queued, so a number
                        // acknowledged twice is acked once; when it is absent, findMessage has
                        // returned null but remove returns false, so null is never dereferenced.
                        if (messages.remove(new Entry(new Long(j), null))) {
                            message.ack();
                        }
                    }
                }

            }
        }
        // Throwing only here lets every valid number in every range be acknowledged even when some
        // numbers are invalid.
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Scans linearly and compares with Entry.equals, returning the queued message for the number
     * or null when it is not queued.
     */
    private final WSRMSourceMessage findMessage(long id) {
        synchronized (messages) {
            Entry entry = new Entry(new Long(id), null);
            for (Iterator i = messages.iterator(); i.hasNext();) {
                Entry fromSet = (Entry) i.next();
                if (fromSet.equals(entry)) {
                    return fromSet.message;
                }
            }
            return null;
        }
    }

    public IWSRMMessage next() {
        WSRMSourceMessage message;
        boolean storeUpdatedMessageRecord = false;

        synchronized (messages) {
            if (messages.isEmpty()) {
                return null;
            }

            Entry entry = (Entry) messages.first();
            message = entry.message;

            // Only the head entry is checked; if its resend time has not passed, null is returned
            // even when a higher-numbered message is already due.
            if (message.getResendTime() < System.currentTimeMillis()) {
                messages.remove(entry);
                message.renewMessage();
                enqueue(message);
            } else {
                return null;
            }
        }

        // stores the message record of the renewed message when requested
        if (storeUpdatedMessageRecord) {
            synchronized (message.getSequence()) {
                message.getMessageRecord().store();
            }
        }
        return message;
    }

    public long size() {
        synchronized (messages) {
            return messages.size();
        }
    }

    /**
     * Pairs a message with its number; ordering, equality and hashCode all use the number, so they
     * agree with each other.
     */
    private static class Entry implements Comparable {
        private WSRMSourceMessage message;
        private Long messageNumber;

        public Entry(Long messageNumber, WSRMSourceMessage message) {
            this.message = message;
            this.messageNumber = messageNumber;
        }

        public int compareTo(Object o) {
            Entry entry = (Entry) o;
            return messageNumber.compareTo(entry.messageNumber);
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entry)) {
                return false;
            }

            final Entry entry = (Entry) o;

            if (messageNumber != null ? !messageNumber.equals(entry.messageNumber) : entry.messageNumber != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            return (messageNumber != null ? messageNumber.hashCode() : 0);
        }
    }
}
