/*
 * Picks the next message by asking each producer in turn, starting after the producer that was
 * served last, so that one busy producer cannot starve the rest.
 */
package com.ixretia.wasp.wsrm.provider;

import org.ixretia.logging.Category;

public class WSRMRoundRobinMessageScheduler implements IWSRMMessageScheduler {
    private final IWSRMMessageProducers messageProducers;
    private int last;
    private static final Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMRoundRobinMessageScheduler");

    public WSRMRoundRobinMessageScheduler(IWSRMMessageProducers messageProducers) {
        last = 0;
        this.messageProducers = messageProducers;
    }

    public IWSRMMessage next() {
        int count = messageProducers.getCount();
        IWSRMMessage message = null;
        // With count 3 and last 1, the indexes tried are 2, 0, then 1. With count 0 the loop never
        // runs, so there is no modulo by zero and null is returned.
        for(int i = 1; i < count + 1; i++) {
            IWSRMMessageProducer messageProducer = messageProducers.get((i + last) % count);
            // get() can return null when the list has shrunk since getCount(), so that slot is
            // skipped.
            if(messageProducer != null) {
                message = messageProducer.next();
                if(message != null) {
                    // remember the producer that was served, so the next call starts after it
                    last = (i + last) % count;
                    return message;
                }
            }
        }

        return null;
    }
}
