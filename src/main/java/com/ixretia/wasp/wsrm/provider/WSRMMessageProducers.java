/*
 * Keeps the registered message producers in a list, with every method synchronized on this object
 * so a reader can take the count and fetch producers by position while others are added or
 * removed.
 */
package com.ixretia.wasp.wsrm.provider;

import java.util.ArrayList;

public class WSRMMessageProducers
    implements IWSRMMessageProducers {

    private final ArrayList producers = new ArrayList();

    public WSRMMessageProducers() {
    }

    public synchronized int getCount() {
        return producers.size();
    }

    public synchronized IWSRMMessageProducer get(int position) {
        // A position at or past the end returns null instead of throwing, so a caller holding a
        // stale count gets no producer for that slot.
        if(position >= producers.size())
            return null;
        else
            return (IWSRMMessageProducer)producers.get(position);
    }

    public synchronized void add(IWSRMMessageProducer messageProducer) {
        producers.add(messageProducer);
    }

    public synchronized void remove(IWSRMMessageProducer messageProducer) {
        producers.remove(messageProducer);
    }
}
