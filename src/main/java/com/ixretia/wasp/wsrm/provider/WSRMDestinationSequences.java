package com.ixretia.wasp.wsrm.provider;

import org.ixretia.wasp.sequence.ISequence;

/**
 * This is a helper class aimed to reconstruct a WSRMDestinationSequence
 * based on the headers found in the SOAP message.
 */
public class WSRMDestinationSequences extends IWSRMSequences {

    /**
     * Holds the producers for all deliver queues.
     */
    protected final WSRMMessageProducers deliveryProducers;

    /**
     * Holds the producers for all transmit queues.
     */
    protected final WSRMMessageProducers transmitProducers;

    /**
     * Transmit producers come first here; createWSRMSequence passes them to the sequence
     * constructor in the opposite order.
     */
    public WSRMDestinationSequences(WSRMMessageProducers transmitProducers,
        WSRMMessageProducers deliveryProducers) {
        this.deliveryProducers = deliveryProducers;
        this.transmitProducers = transmitProducers;
    }

    /**
     * Creates a destination WS-RM sequence for the given sequence.
     *
     * @param destinationSequence the sequence to wrap
     * @param transmitNotifier the transmission notifier
     * @param deliveryNotifier the delivery notifier
     * @return the created destination sequence
     */
    public IWSRMSequence createWSRMSequence(ISequence destinationSequence, IUnhandledMessageNotifier transmitNotifier, IUnhandledMessageNotifier deliveryNotifier) {
        // Each call creates a new sequence that registers its queues with the shared producers and
        // starts its own inactivity timer.
        return new WSRMDestinationSequenceImpl(destinationSequence, transmitNotifier, deliveryNotifier, this,deliveryProducers, transmitProducers);
    }
}
