package com.ixretia.wasp.wsrm.provider;

import java.util.LinkedList;

import org.ixretia.logging.Category;

/**
 * FIFO queue: addFirst on enqueue and removeLast on next.
 */
public class WSRMMessageSendQueue implements IWSRMMessageSendQueue {
    private final LinkedList messageQueue = new LinkedList();
    private static final Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMMessageSendQueue");

    // temporary not implemented sequence must stop storing records until all messages in queue process
    private boolean storing;
    
    private IWSRMSourceSequence wsrmSequence;

    public WSRMMessageSendQueue(IWSRMSourceSequence wsrmSequence) {
        this.wsrmSequence = wsrmSequence;
    }

    public void enqueue(IWSRMMessage message) {
        synchronized (messageQueue) {
            // While storing, a new message is logged and discarded, not queued.
            if (storing) {
                dbg.error("Can't perform further invocations while storing");
                return;
            }
            messageQueue.addFirst(message);
        }
    }

    public IWSRMMessage next() {
        WSRMSourceMessage message = null;
        synchronized (messageQueue) {
            // While storing, nothing is handed out, even if messages are queued.
            if (storing || messageQueue.isEmpty()) return null;
            message = (WSRMSourceMessage) messageQueue.removeLast();
        }
        // Sending happens outside the queue lock, so enqueue is not blocked during the send.
        wsrmSequence.sendMessage(message);
        message.renewMessage();
        // we send and then store. so we must wait for record
        // to be stored before we will send it, so synchronize on sequence.
        synchronized (message.getSequence()) {
            message.getMessageRecord().store();
        }
        return message;
    }

    public long size() {
        synchronized (messageQueue) {
            return messageQueue.size();
        }
    }
}
