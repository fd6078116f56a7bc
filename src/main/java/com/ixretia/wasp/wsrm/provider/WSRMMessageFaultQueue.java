package com.ixretia.wasp.wsrm.provider;

// Faults are not queued: enqueued messages are discarded and next() always returns null.

public class WSRMMessageFaultQueue implements IWSRMMessageProducer {
    public void enqueue(IWSRMMessage message) {
    }

    /**
     * A scheduler polling this producer always moves on to the next one.
     */
    public IWSRMMessage next() {
        return null;
    }
}
