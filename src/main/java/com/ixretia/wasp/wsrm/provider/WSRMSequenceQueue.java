/*
 * Holds sequence acknowledgement messages for one sequence in first-in, first-out order: enqueue
 * adds at the head and next removes from the tail. Every method is synchronized on the queue, so
 * producers and consumers can share it.
 */
package com.ixretia.wasp.wsrm.provider;

import java.util.LinkedList;

import org.ixretia.logging.Category;

/**
 * Handles sequence ACK messages for one sequence
 */
public class WSRMSequenceQueue implements IWSRMSequenceQueue {


    private final LinkedList sequenceAckQueue = new LinkedList();

    private String name;

    private static final Category
            dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMSequenceQueue");

    public WSRMSequenceQueue(String name) {
        this.name = name;
    }

    public synchronized void enqueue(final IWSRMMessage sequenceAckMessage) {
        sequenceAckQueue.addFirst(sequenceAckMessage);
    }

    public synchronized IWSRMMessage next() {
        // Returns null instead of throwing when nothing is queued.
        if (sequenceAckQueue.isEmpty()) return null;

        return (IWSRMMessage) sequenceAckQueue.removeLast();
    }

    public synchronized long size() {
        return sequenceAckQueue.size();
    }
}
