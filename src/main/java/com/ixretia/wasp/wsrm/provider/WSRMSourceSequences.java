package com.ixretia.wasp.wsrm.provider;

import org.ixretia.wasp.sequence.ISequence;

/**
 * A cache for sequences at source end
 */
public class WSRMSourceSequences extends IWSRMSequences {

    // transmitting producer
    private final WSRMMessageProducers transmitProducers;

    public WSRMSourceSequences(WSRMMessageProducers transmitProducers) {
        this.transmitProducers = transmitProducers;
    }

    /**
     * Creates <code>IWSRMSequence</code> for given sequence
     *
     * @param sequence persistent sequence
     * @param transmitNotifier used for speeding up message sending process
     * @param deliveryNotifier used for speeding up  processing process
     *
     * @return newly created sequence
     */
    public IWSRMSequence createWSRMSequence(ISequence sequence,
                                            IUnhandledMessageNotifier transmitNotifier,
                                            IUnhandledMessageNotifier deliveryNotifier) {
        // The delivery notifier is ignored; each call makes a new instance that registers its
        // queues with the shared producers.
        return new WSRMSourceSequenceImpl(sequence, transmitNotifier, this, transmitProducers);
    }
}
