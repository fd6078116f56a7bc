package com.ixretia.wasp.wsrm.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.ixretia.logging.Category;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Provider;
import org.ixretia.wasp.sequence.Sequence;

/**
 * WSRM sequence provider class.
 *
 */
public class WSRMSequenceProvider implements Provider {


    private final WSRMSourceSequences sourceSequences;
    private final WSRMDestinationSequences destinationSequences;
    private final IUnhandledMessageNotifier transmitNotifier;
    private final IUnhandledMessageNotifier deliveryNotifier;

    Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMSequenceProvider");

    /**
     *
     * @param sourceSequences all WSRM sequences used as source for messages
     * @param destinationSequences all WSRM sequences used as destination
     *                  for invoking server
     * @param transmitNotifier the administrator notification for unhandled
     *                  messages handling
     * @param deliveryNotifier the administrator notification for unknown
     *                  messages handling
     */
    public WSRMSequenceProvider(
            WSRMSourceSequences sourceSequences,
            WSRMDestinationSequences destinationSequences,
            IUnhandledMessageNotifier transmitNotifier,
            IUnhandledMessageNotifier deliveryNotifier) {
        this.sourceSequences = sourceSequences;
        this.destinationSequences = destinationSequences;
        this.transmitNotifier = transmitNotifier;
        this.deliveryNotifier = deliveryNotifier;
    }


    /**
     * Finds or creates the source or destination WSRM sequence matching the loaded sequence and
     * passes the loaded sequence to it. onSequenceLoad runs whether the WSRM sequence is new or
     * was already registered.
     */
    public void onLoad(Sequence sequence) {
        IWSRMSequence wsrmSequence;
        ISequence s =(ISequence)sequence;

        if (sequence.isOutput()) {
            /*
             * Output sequence: find or create the matching source sequence
             * and hand it the loaded sequence.
             */
            synchronized (sourceSequences) {
                // Lookup, creation and registration share one lock on the collection, so two
                // concurrent loads of the same ID cannot both create and register a sequence.
                wsrmSequence = sourceSequences.findSequence(
                        sequence.getID());
                if (wsrmSequence == null) {
                    wsrmSequence = sourceSequences.createWSRMSequence(
                            s, transmitNotifier, deliveryNotifier);
                    sourceSequences.registerWSRMSequence(wsrmSequence);
                }
                wsrmSequence.onSequenceLoad(s);
            }
        } else {
            /*
             * Input sequence: same for the destination sequences.
             */
            synchronized (destinationSequences) {
                wsrmSequence = destinationSequences.findSequence(
                        sequence.getID());
                if (wsrmSequence == null) {
                    wsrmSequence = destinationSequences.createWSRMSequence(
                            s, transmitNotifier,
                            deliveryNotifier);
                    destinationSequences.registerWSRMSequence(wsrmSequence);
                }
                wsrmSequence.onSequenceLoad(s);
            }
        }
    }

    public void onStore(Sequence sequence) {}

    public void onDestroy(Sequence sequence) {}

    public void onMessageConfirmation(Sequence sequence, long messageNumber) {
        // Only destination sequences are searched, and each entry found is cast to
        // IWSRMDestinationSequence. A confirmation for an ID that is not registered is logged;
        // nothing is thrown.
        IWSRMDestinationSequence ds = (IWSRMDestinationSequence)destinationSequences.findSequence(
            sequence.getID());
        if (ds != null) {
            ds.messageDelivered(messageNumber);
        } else {
            dbg.error("Confirming unknown sequence: " + sequence.getID());
        }
    }

    /**
     * Store data to message store.
     * @param data object to store
     * @param out output stream
     */
    public void storeMessageProviderData(Object data, OutputStream out) {
        // Each call opens a new ObjectOutputStream, which writes its own stream header. The reader
        // therefore needs a new ObjectInputStream per record, as loadMessageProviderData does. A
        // write failure is logged and not rethrown.
        try {
            new ObjectOutputStream(out).writeObject(data);
        } catch(IOException e) {
            dbg.error("Can't write message data", e);
        }
    }

    /**
     * Load data from message store.
     * @param in inputstream to store data from
     * @return object loaded
     */

    public Object loadMessageProviderData(InputStream in) {
        // Any failure, including an unknown class, is logged and returns null, so callers must
        // handle a null result.
        try {
            return new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            dbg.error("Can't desetialize message data", e);
            return null;
        }
    }
}
