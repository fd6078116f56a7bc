/* Stand-in of the host runtime: the host's own side of a sequence: records, provider data, transactions. */
package org.ixretia.wasp.sequence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.idoox.util.LongSet;
import org.ixretia.wasp.webservice.Processing;

public abstract class ISequence extends Sequence {

    private String providerName;
    private Object providerData;
    private long lastDeliveredMessageNumber;
    private long currentMessageNumber = -1;
    transient List<MessageRecord> records = new ArrayList<>();
    private transient Object[] transaction;

    protected ISequence(String id, boolean output) {
        super(id, output);
    }

    public static ISequence getActiveOutputSequence(Map contextData) {
        return (ISequence) contextData.get(ACTIVE_OUTPUT);
    }

    public static void setActiveOutputSequence(ISequence sequence, Map contextData) {
        if (sequence == null) {
            contextData.remove(ACTIVE_OUTPUT);
        } else {
            contextData.put(ACTIVE_OUTPUT, sequence);
        }
    }

    /** @return the processing the sequence belongs to */
    public abstract Processing getProcessing();

    /** Stores the sequence and its records, where the host keeps a store. */
    public abstract void store();

    abstract void store(MessageRecord record);

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public Object getProviderData() {
        return providerData;
    }

    public void setProviderData(Object providerData) {
        this.providerData = providerData;
    }

    public long getLastDeliveredMessageNumber() {
        return lastDeliveredMessageNumber;
    }

    public void setLastDeliveredMessageNumber(long number) {
        lastDeliveredMessageNumber = number;
    }

    /** @return the number of the message being handled, -1 unless set */
    public long getCurrentMessageNumber() {
        return currentMessageNumber;
    }

    public void setCurrentMessageNumber(long number) {
        currentMessageNumber = number;
    }

    /** BROKEN is final: an aborted sequence keeps it. */
    public void setState(State state) {
        if (this.state != State.BROKEN) {
            this.state = state;
        }
    }

    public void expire() {
        expired = true;
    }

    public void abort(SequenceException reason) {
        state = State.BROKEN;
    }

    public synchronized void beginTransaction() {
        transaction = new Object[] {state, length, expires, expired, lastDeliveredMessageNumber,
            currentMessageNumber, records.size()};
    }

    public synchronized void commitTransaction() {
        transaction = null;
    }

    /** Restores what changed since beginTransaction; a second rollback does nothing. */
    public synchronized void rollbackTransaction() {
        if (transaction == null) {
            return;
        }
        state = (State) transaction[0];
        length = (Long) transaction[1];
        expires = (Date) transaction[2];
        expired = (Boolean) transaction[3];
        lastDeliveredMessageNumber = (Long) transaction[4];
        currentMessageNumber = (Long) transaction[5];
        records.subList((Integer) transaction[6], records.size()).clear();
        transaction = null;
    }

    public MessageRecord createMessageRecord() {
        return new MessageRecord(this);
    }

    public synchronized void addMessageRecord(MessageRecord record) {
        records.add(record);
    }

    public synchronized long getCurrentLength() {
        long highest = 0;
        for (MessageRecord record : records) {
            highest = Math.max(highest, record.getMessageNumber());
        }
        return highest;
    }

    public synchronized LongSet getMessageNumbers() {
        LongSet numbers = new LongSet();
        for (MessageRecord record : records) {
            numbers.add(record.getMessageNumber());
        }
        return numbers;
    }

    public synchronized MessageState getMessageState(long messageNumber) {
        for (MessageRecord record : records) {
            if (record.getMessageNumber() == messageNumber) {
                return record.isDelivered() ? MessageState.DELIVERED : MessageState.PRESENT;
            }
        }
        return MessageState.NOT_PRESENT;
    }

    /** @return the records not yet delivered, by message number */
    public synchronized Iterator getUndeliveredMessageRecords() {
        List<MessageRecord> undelivered = new ArrayList<>();
        for (MessageRecord record : records) {
            if (!record.isDelivered()) {
                undelivered.add(record);
            }
        }
        undelivered.sort(Comparator.comparingLong(MessageRecord::getMessageNumber));
        return undelivered.iterator();
    }

    /** One message of the sequence, with the provider's data about it. */
    public static class MessageRecord {

        private final ISequence sequence;
        private long messageNumber;
        private boolean delivered;
        private Object providerData;
        private Object providerMetadata;
        /** Set when the record changed since it was last written to the store. */
        boolean changed;

        MessageRecord(ISequence sequence) {
            this.sequence = sequence;
        }

        public void store() {
            sequence.store(this);
        }

        public long getMessageNumber() {
            return messageNumber;
        }

        public void setMessageNumber(long messageNumber) {
            this.messageNumber = messageNumber;
        }

        public boolean isDelivered() {
            return delivered;
        }

        public void setDelivered(boolean delivered) {
            this.delivered = delivered;
            changed = true;
        }

        public Object getProviderData() {
            return providerData;
        }

        public void setProviderData(Object providerData) {
            this.providerData = providerData;
            changed = true;
        }

        public Object getProviderMetadata() {
            return providerMetadata;
        }

        public void setProviderMetadata(Object providerMetadata) {
            this.providerMetadata = providerMetadata;
        }
    }
}
