/*
 * Implements a WS-ReliableMessaging provider module for the 2003/03 namespace. load builds two
 * thread-pooled senders, and init registers a sequence provider, inserts one shared WSRMHandler
 * into the default client and server handler chains, and starts the senders. Outbound messages
 * pass through deliverOutputMessage, which finds or creates a source sequence for the active
 * output sequence and queues the message for transmission. Inbound messages pass through
 * deliverInputMessage, which reads the sequence, sequence-ack and ack-requested headers, queues
 * the message on a destination sequence and turns failures into fault messages. Both sequence
 * collections are shared between threads and guarded by synchronizing on them, and load must run
 * before init.
 */
package com.ixretia.wasp.wsrm.provider;

import com.idoox.wasp.InitialReferencesRegistrar;
import com.idoox.wasp.routing.WSRoutingHandler;
import com.ixretia.wasp.wsrm.WSRMHandler;
import com.ixretia.wasp.wsrm.WSRMPolicy;
import com.ixretia.wasp.wsrm.provider.conf.WSRMProviderConf;
import com.ixretia.wasp.wsrm.serialization.WSRMAckRequested;
import com.ixretia.wasp.wsrm.serialization.WSRMConstants;
import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationException;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;
import com.ixretia.wsaddressing.WSAddressingHandler;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.idoox.config.Configurable;
import org.idoox.wasp.Context;
import org.idoox.wasp.Module;
import org.ixretia.logging.Category;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.Bookmark.InvocationState;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.wsrm.WSRMSequenceException;

/**
 * This is implementation of the WS-RM provider. It is implementation of the
 * Module. WSRMProvider is registered as initial reference.
 */
public final class WSRMProviderImpl implements WSRMProvider, Module {

    /**
     * Transmitter pool bounds: the minimum is always 0, and the maximum applies only when the
     * configuration gives no value of its own.
     */
    private final static int DEFAULT_MESSAGE_TRANSMITER_MIN_THREADS = 0;
    private final static int DEFAULT_MESSAGE_TRANSMITER_MAX_THREADS = 5;

    /**
     * Dispatcher pool bounds, used the same way as the transmitter bounds: a fixed minimum of 0
     * and a default maximum of 100.
     */
    private final static int DEFAULT_MESSAGE_DISPATCHER_MIN_THREADS = 0;
    private final static int DEFAULT_MESSAGE_DISPATCHER_MAX_THREADS = 100;

    /**
     * Key put into the call context data, with the value Boolean.TRUE, when the server answers
     * with a freshly created ack-only message instead of a real response.
     */
    public static final String NOT_SEQUENCE_IN_RESPONSE = "wsrmprovider.notsequence";

    /**
     * This is a WSRM handler.
     */
    private WSRMHandler handler = new WSRMHandler();
    /**
     * QNames of handling SOAP headers
     */
    private QName[] handlerHeaders = new QName[] {
            new QName("http://schemas.xmlsoap.org/ws/2003/03/rm", WSRMConstants.LN_SEQUENCE),
            new QName("http://schemas.xmlsoap.org/ws/2003/03/rm", WSRMConstants.LN_SEQUENCE_ACK),
            new QName("http://schemas.xmlsoap.org/ws/2003/03/rm", WSRMConstants.LN_ACK_REQUESTED)
    };

    /**
     * Handler Info instance for inbound messages
     */
    private WaspHandlerInfo handlerIn = WaspHandlerInfo.create(handler, handlerHeaders);

    /**
     * Handler Info instance for outbound messages
     */
    private WaspHandlerInfo handlerOut = WaspHandlerInfo.create(handler, handlerHeaders);

    /**
     * Handler Info instance for fault messages
     */
    private WaspHandlerInfo handlerFault = WaspHandlerInfo.create(handler, handlerHeaders);

    /**
     * Collection of producers of delivered messages.
     */
    protected final WSRMMessageProducers deliveryProducers = new WSRMMessageProducers();

    /**
     * Collection of producers of transmitted messages.
     */
    protected final WSRMMessageProducers transmitProducers = new WSRMMessageProducers();

    /**
     * Source sequnces are stored here.
     */
    private final WSRMSourceSequences sourceSequences = new WSRMSourceSequences(
            transmitProducers);

    /**
     * Destination sequnces are stored here.
     */
    private final WSRMDestinationSequences destinationSequences = new WSRMDestinationSequences(
            transmitProducers, deliveryProducers);

    /**
     * Created in load and started in init; its round-robin scheduler pulls work from
     * transmitProducers, the same collection that both sequence stores were built with.
     */
    private WSRMMessageSender messageTransmiter;

    /**
     * Created in load and started in init; its round-robin scheduler pulls from deliveryProducers,
     * which only the destination sequences feed.
     */
    private WSRMMessageSender messageDispatcher;

    /**
     * Debug category.
     */
    private static final Category dbg = Category
            .getCategory("com.ixretia.wasp.wsrm.provider.WSRMProviderImpl");

    /**
     * Registry of sequences.
     */
    private ISequenceRegistry sequenceRegistry = (ISequenceRegistry) Context
            .getInstance(ISequenceRegistry.class.getName());

    /**
     * Registers this instance as the WSRMProvider initial reference and then builds the two
     * senders. Each maximum thread count starts at its default and is replaced only by a non-null
     * value from the narrowed WSRMProviderConf. With a null config, the transmitter gets at most 5
     * threads and the dispatcher at most 100.
     */
    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference(WSRMProvider.class.getName(), this);
        int maxTransmitingThreads = DEFAULT_MESSAGE_TRANSMITER_MAX_THREADS;
        int maxDispatchingThreads = DEFAULT_MESSAGE_DISPATCHER_MAX_THREADS;

        if (config != null) {
            WSRMProviderConf configuration = (WSRMProviderConf) config.narrow(WSRMProviderConf.class);

            Integer transmiting = configuration.getMaxTransmitingThreads();
            Integer dispatching = configuration.getMaxDispatchingThreads();

            if (transmiting != null) {
                maxTransmitingThreads = transmiting.intValue();
            }
            if (dispatching != null) {
                maxDispatchingThreads = dispatching.intValue();
            }
        }

        // Both senders must exist before init, because init passes them to the sequence provider
        // and starts them.
        messageTransmiter = new WSRMMessageSender("WS-RM transmiter",
                DEFAULT_MESSAGE_TRANSMITER_MIN_THREADS, maxTransmitingThreads,
                new WSRMRoundRobinMessageScheduler(transmitProducers));
        messageDispatcher = new WSRMMessageSender("WS-RM dispatcher",
                DEFAULT_MESSAGE_DISPATCHER_MIN_THREADS, maxDispatchingThreads,
                new WSRMRoundRobinMessageScheduler(deliveryProducers));
    }

    /**
     * Needs load to have run first, because it hands the senders to WSRMSequenceProvider and
     * starts them at the end.
     */
    public void init() {
        sequenceRegistry.addProvider("http://schemas.xmlsoap.org/ws/2003/03/rm", new WSRMSequenceProvider(sourceSequences,
                destinationSequences, messageTransmiter, messageDispatcher));
        // These directions are bit masks. The register helpers AND them with each chain entry's
        // direction, so a handler with direction 12 matches any entry that shares a bit with 12.
        handlerIn.setDirection(1);
        handlerOut.setDirection(2);
        handlerFault.setDirection(12);

        // The handler repository is looked up by its fixed context name, and both default chains
        // are changed in place.
        HandlerRepository hr = (HandlerRepository) Context
                .getInstance("wasp.core.jaxrpc_handler_repository");

        HandlerRepository.HandlerChainRepresentation clientChain = hr
                .getHandlerChain("DefaultClientHandlers");
        HandlerRepository.HandlerChainRepresentation serverChain = hr
                .getHandlerChain("DefaultServerHandlers");

        // On the client the WS-RM handlers go before WS-Addressing/WS-Routing,
        // on the server after them.
        registerBeforeAddressing(clientChain, handlerOut);
        // The before-helper inserts at the index of the first matching addressing handler, which
        // has already moved back one place after the earlier insert. If all three handlers match
        // the same addressing entry, the client chain ends up as out, in, fault, then that entry.
        registerBeforeAddressing(clientChain, handlerIn);
        registerBeforeAddressing(clientChain, handlerFault);
        // The after-helper always inserts just after the last match, so each later insert goes in
        // front of the earlier ones. If all three match the same entry, the server chain ends up
        // as that entry, then fault, out, in.
        registerAfterAddressing(serverChain, handlerIn);
        registerAfterAddressing(serverChain, handlerOut);
        registerAfterAddressing(serverChain, handlerFault);

        // The senders start only after the handlers are in place and the provider is registered.
        messageTransmiter.start();
        messageDispatcher.start();
    }

    /**
     * Stops both senders before destroying the sequence stores, so no thread is still pulling from
     * producers while the stores shut down. The provider is removed last.
     */
    public void destroy() {
        messageTransmiter.destroy();
        messageDispatcher.destroy();
        sourceSequences.destroy();
        destinationSequences.destroy();
        sequenceRegistry.removeProvider("http://schemas.xmlsoap.org/ws/2003/03/rm");
    }

    /**
     * <p>
     * Registers handler after WSA handler in given chain.
     * </p>
     */
    private static void registerAfterAddressing(HandlerRepository.HandlerChainRepresentation chain,
            WaspHandlerInfo handler) {
        // The chain is scanned from its end, so the handler goes after the last addressing or
        // routing handler whose direction shares a bit with its own. If nothing matches, it is
        // appended.
        int direction = handler.getDirection();

        for (int i = chain.getHandlersCount() - 1; i >= 0; i--) {
            if ((chain.getHandler(i).getDirection() & direction) != 0
                    && (chain.getHandler(i).getHandlerClass().equals(WSAddressingHandler.class)
                            || chain.getHandler(i).getHandlerClass().equals(WSRoutingHandler.class))) {
                // i + 1 places the handler directly behind the matched handler.
                chain.registerHandler(handler, i + 1);
                return;
            }
        }

        chain.registerHandler(handler);
    }

    /**
     * <p>
     * Registers handler before WSA handler in given chain.
     * </p>
     */
    private static void registerBeforeAddressing(
            HandlerRepository.HandlerChainRepresentation chain, WaspHandlerInfo handler) {
        // The chain is scanned from its start, so the handler goes in front of the first
        // addressing or routing handler whose direction overlaps its own. If nothing matches, it
        // goes to the very front.
        int direction = handler.getDirection();

        for (int i = 0; i < chain.getHandlersCount(); i++) {
            if ((chain.getHandler(i).getDirection() & direction) != 0
                    && (chain.getHandler(i).getHandlerClass().equals(WSAddressingHandler.class)
                            || chain.getHandler(i).getHandlerClass().equals(WSRoutingHandler.class))) {
                // Inserting at index i pushes the matched handler one place back.
                chain.registerHandler(handler, i);
                return;
            }
        }

        chain.registerHandler(handler, 0);
    }

    /**
     * Convenience form for a non-fault message; it passes fault as false.
     */
    public SOAPMessage deliverOutputMessage(SOAPMessageContext messageContext,
            Bookmark bookmark, WSRMPolicy policy, boolean waitForAck,
            boolean waitForResponse, boolean waitForFault) throws Exception {
       return deliverOutputMessage(messageContext, bookmark, policy,
            waitForAck, waitForResponse, waitForFault, false);
    }

    public SOAPMessage deliverOutputMessage(SOAPMessageContext messageContext,
            Bookmark bookmark, WSRMPolicy policy, boolean waitForAck,
            boolean waitForResponse, boolean waitForFault, boolean fault) throws Exception {
        // The active output sequence is read from the bookmark's current call context data and may
        // be null. The main overload handles the null case.
        ISequence currentSequence = ISequence.getActiveOutputSequence(bookmark
                     .getCurrentState().getCallContext().getContextData());
        return deliverOutputMessage(currentSequence, messageContext,
                bookmark, policy, waitForAck, waitForResponse, waitForFault,
                fault);
    }

  /**
   * Queues an outbound message on the source sequence that matches currentSequence and may block
   * for an ack or a reply. It returns the reply message, or null when nothing is awaited, when the
   * wait yields no state, or when there is no sequence.
   */
  public SOAPMessage deliverOutputMessage(ISequence currentSequence,
        SOAPMessageContext messageContext, Bookmark bookmark, WSRMPolicy policy,
        boolean waitForAck, boolean waitForResponse, boolean waitForFault, boolean fault) throws Exception {

        if (currentSequence != null) {
            // Tags the generic sequence as owned by this provider before it is wrapped.
            currentSequence.setProviderName("http://schemas.xmlsoap.org/ws/2003/03/rm");
            final String sequenceId = currentSequence.getID();

            IWSRMSourceSequence sequence = null;
            IWaitHandle waitForResponseOrAck = null;
            // A fault reply counts as a reply when the message is initialized, but waitForFault on
            // its own does not make this thread block below.
            final boolean awaitReply = waitForResponse || waitForFault;
            final WSRMSourceMessage wsrmSourceMessage;

            // Find-or-create is done under the source store's lock, so two concurrent sends on the
            // same new id cannot both create and register a sequence.
            synchronized (sourceSequences) {
                sequence = (IWSRMSourceSequence) sourceSequences.findSequence(sequenceId);
                if (sequence == null) {
                    sequence = (IWSRMSourceSequence) sourceSequences.createWSRMSequence(
                            currentSequence, messageTransmiter, messageDispatcher);
                    sourceSequences.registerWSRMSequence(sequence);
                }
            }

            wsrmSourceMessage = sequence.initializeSourceMessage(bookmark,
                    messageContext, fault, awaitReply, waitForAck, policy);
            // The handle may be null, and then the caller never blocks.
            waitForResponseOrAck = sequence.enqueueForSend(wsrmSourceMessage, waitForResponse,
                    waitForAck);

            if (waitForResponseOrAck != null && (waitForResponse || waitForAck)) {
                // Blocks until the sequence machinery supplies a response object, which is
                // expected to be an InvocationState or null.
                waitForResponseOrAck.waitOn();
                final InvocationState invocationState =
                    (InvocationState) waitForResponseOrAck.getResponse();
                // A null state means the wait ended without a reply, and the caller gets null.
                if (invocationState == null) {
                    return null;
                }
                ((WaspSOAPMessageContext)messageContext).initProperties(invocationState
                        .getMessageProperties());
                // The reply's message properties and call context are copied into the caller's
                // context before the reply message is returned.
                bookmark.getCurrentState().applyCallContext(invocationState.getCallContext());
                dbg.debug("[OUTPUT]Returning message |id="
                        + wsrmSourceMessage.getMessageNumber() + ",sequence "
                        + sequenceId);
                return invocationState.getMessage();
            }
        } else {
            // Logged as an assertion failure only; the method still returns null.
            dbg.assertLog(false, "[OUTPUT]deliverOutputMessage() without output sequence");
        }

        return null;
    }

    /**
     * Convenience form for a non-fault inbound message.
     */
    public SOAPMessage deliverInputMessage(SOAPMessageContext messageContext,
            Bookmark bookmark, WSRMPolicy policy, boolean waitForAck,
            boolean waitForResponse, boolean waitForFault) throws Exception {

        return deliverInputMessage(messageContext, bookmark, policy, waitForAck,
            waitForResponse, waitForFault, false);
    }

    /**
     * Handles every inbound message. It parses the sequence header, dispatches to the client or
     * server path, then processes any sequence-ack and ack-requested headers, and turns parsing or
     * sequence errors into fault messages. The returned message is whatever the final
     * InvocationState carries, or null.
     */
    public SOAPMessage deliverInputMessage(SOAPMessageContext messageContext,
            Bookmark bookmark, WSRMPolicy policy, boolean waitForAck,
            boolean waitForResponse, boolean waitForFault, boolean fault) throws Exception {

        final SOAPMessage message = messageContext.getMessage();

        WSRMSequence wsrmSequence = null;
        InvocationState invocationState = null;
        // Processing type 1 selects the client path, both here and in createSequence.
        int processingType = bookmark.getCurrentState().getProcessingType();

        try {
            try {
                wsrmSequence = parseWsrmSequence(message);
                // A fault without a sequence header may still be a WS-RM fault about a whole
                // sequence, so its body is decoded first.
                if (wsrmSequence == null && fault) {
                    final WSRMSequenceException exception =
                        WSRMSerializationHelper.deserializeSequenceFault(
                                message.getSOAPPart().getEnvelope().getBody().getFault());
                    if (exception != null) {
                        // A recognized sequence fault aborts that sequence. Returning null from
                        // inside the try still passes through the finally block, which also
                        // returns null because invocationState is still null.
                        handleWSRMSequenceException(exception, bookmark);
                        return null;
                    } else {
                        // Any other fault with no sequence header is passed on unchanged to the
                        // caller.
                        invocationState = new InvocationState(
                                bookmark.getCurrentState().getCallContext(),
                                bookmark.getCurrentState()
                                        .getMessageContextProperties(), messageContext.getMessage());
                    }

                } else {
                    // processing type 1 is the client side
                    if (processingType == 1) {
                        // This branch also runs when wsrmSequence is null and fault is false. The
                        // client path then passes the message through, while the server path
                        // returns null.
                        invocationState = handleClientWSRMSequence(wsrmSequence, bookmark, messageContext,
                                waitForResponse, waitForAck, fault, policy);
                    } else {
                        invocationState = handleServerWSRMSequence(wsrmSequence, bookmark, messageContext,
                            waitForResponse, waitForAck, fault, policy);
                    }
                }

                // Ack and ack-requested headers are processed on every message that gets this far,
                // whichever branch ran above.
                WSRMSequenceAck wsrmSequenceAck = parseWsrmSequenceAck(message);
                handleWSRMSequenceAck(wsrmSequenceAck);
                WSRMAckRequested wsrmAckRequested = parseWsrmAckRequested(message);

                // waitForAck is passed as the anonymous flag. When it is set, the ack is carried
                // inside the returned message instead of being sent back separately.
                invocationState = handleWSRMAckRequest(wsrmAckRequested,
                        invocationState, bookmark, ((WaspSOAPMessage) message).getMessageFactory(),
                        waitForAck);

            } catch (SOAPException e) {
                // Parse failures of both kinds produce an empty fault message with no fault body
                // added. It is then handled by sendWSRMFault.
                dbg.warn(e);
                try {
                    SOAPMessage faultMessage = ((WaspSOAPMessage) message).getMessageFactory()
                            .createMessage();
                    invocationState = sendWSRMFault(faultMessage, bookmark, waitForFault);
                } catch (SOAPException e1) {
                    dbg.warn("Can't serialize fault", e1);
                }
            } catch (WSRMSerializationException e) {
                try {
                    SOAPMessage faultMessage = ((WaspSOAPMessage) message).getMessageFactory()
                        .createMessage();
                    invocationState = sendWSRMFault(faultMessage, bookmark, waitForFault);
                } catch (SOAPException e1) {
                    dbg.warn("Can't serialize fault", e1);
                }
                dbg.warn(e);
            } catch (WSRMSequenceException e) {
                dbg.warn(e);
                // Sequence errors such as UnknownSequence are serialized into a real SOAP fault
                // body before being handed to sendWSRMFault.
                SOAPMessage faultMessage = ((WaspSOAPMessage) message).getMessageFactory()
                .createMessage();
                SOAPFault soapFault
                    = faultMessage.getSOAPPart().getEnvelope().getBody().addFault();
                WSRMSerializationHelper.serializeSequenceFault(soapFault, e);
                invocationState = sendWSRMFault(faultMessage, bookmark, waitForFault);
            } catch (Throwable e) {
                // Any other error is only logged, and the result then depends on whatever
                // invocationState holds by that point.
                dbg.warn("Unexpected exception", e);
            }
        } finally {
            // Because this return is in finally, it replaces any exception still pending from the
            // catch blocks, for example one thrown while serializing the sequence fault. The
            // caller then sees null or the state built so far.
            if (invocationState == null) {
                return null;
            }
            ((WaspSOAPMessageContext)messageContext).initProperties(invocationState
                    .getMessageProperties());
            // The same context copy as the output path: message properties first, then the call
            // context.
            bookmark.getCurrentState().applyCallContext(invocationState.getCallContext());
            return invocationState.getMessage();
        }
    }

    /**
     * Aborts the sequence named in a decoded WS-RM fault. The identifier is looked up among source
     * sequences first, then among destination sequences, each under its own lock.
     */
    private void handleWSRMSequenceException(WSRMSequenceException exception,
            Bookmark bookmark) {

        IWSRMSequence wsrmSequence = null;
        synchronized(sourceSequences) {
            wsrmSequence = sourceSequences
                .findSequence(exception.getIdentifier());
        }
        if (wsrmSequence == null) {
            synchronized(destinationSequences) {
                wsrmSequence = destinationSequences
                    .findSequence(exception.getIdentifier());
            }
        }
        if (wsrmSequence == null) {
            dbg.warn("WSRM fault for unknown sequence: " + exception.getMessage());
        } else {
            final ISequence sequence = wsrmSequence.getSequence();
            // The WSRM exception is wrapped in a SequenceException so the generic sequence layer
            // receives the cause along with the sequence.
            sequence.abort(new SequenceException(exception, sequence));
        }
    }

    /**
     * Decides the fate of a fault message. If the caller is not waiting for a fault,
     * WSRMFaultMessage handles it and null is returned. Otherwise it returns a state flagged as a
     * fault that carries the message, for deliverInputMessage to return.
     */
    private final InvocationState sendWSRMFault(SOAPMessage faultMessage,
            Bookmark bookmark, boolean waitForFault) {

        InvocationState invocationState = null;
        if (!waitForFault) {
            new WSRMFaultMessage(bookmark, faultMessage).doItsJob();
            invocationState = null;
        } else {
            invocationState = new InvocationState(bookmark.getCurrentState()
                    .getCallContext(), bookmark.getCurrentState()
                    .getMessageContextProperties(), faultMessage);
            invocationState.setFault(true);
        }

        return invocationState;
    }

    /**
     * Each of the three parse helpers reads the envelope header and delegates to
     * WSRMSerializationHelper. Callers treat a null result as the header not being present.
     */
    private final WSRMSequence parseWsrmSequence(SOAPMessage message)
            throws WSRMSerializationException, SOAPException {
        final SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        final SOAPHeader header = envelope.getHeader();
        return WSRMSerializationHelper.deserializeSequence(header);
    }

    private final WSRMSequenceAck parseWsrmSequenceAck(SOAPMessage message)
            throws WSRMSerializationException, SOAPException {
        final SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        final SOAPHeader header = envelope.getHeader();
        return WSRMSerializationHelper.deserializeSequenceAck(header);
    }

    private final WSRMAckRequested parseWsrmAckRequested(SOAPMessage message)
            throws WSRMSerializationException, SOAPException {
        final SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
        final SOAPHeader header = envelope.getHeader();
        return WSRMSerializationHelper.deserializeAckRequested(header);
    }

    /**
     * An outbound fault is always sent with fault set to true and no wait for a reply;
     * waitForDelivery becomes the waitForAck flag.
     */
    public SOAPMessage deliverOutputFault(SOAPMessageContext context, Bookmark bookmark,
            WSRMPolicy policy, boolean waitForDelivery) throws Exception {
        return deliverOutputMessage(context, bookmark, policy, waitForDelivery, false, false, true);
    }

    /**
     * The inbound counterpart of deliverOutputFault. The same flag mapping is used, so the fault
     * goes down the fault branch of deliverInputMessage.
     */
    public SOAPMessage deliverInputFault(SOAPMessageContext context, Bookmark bookmark,
            WSRMPolicy policy, boolean waitForDelivery) throws Exception {
        return deliverInputMessage(context, bookmark, policy, waitForDelivery, false, false, true);
    }

    /**
     * Server-side handling of a message that carries a sequence header. It finds or creates the
     * destination sequence, queues the message for delivery, sends or attaches an ack, and
     * optionally waits for the service's response. A null header yields a null state.
     */
    private final InvocationState handleServerWSRMSequence(
            WSRMSequence wsrmSequence, Bookmark bookmark,
            SOAPMessageContext messageContext,
            boolean waitForResponse, boolean waitForAck, boolean fault, WSRMPolicy policy)
            throws WSRMSequenceException {

        if (wsrmSequence == null) {
            return null;
        }

        IWSRMDestinationSequence sequence = null;

        // The registry notification and the find-or-create both happen under the destination
        // store's lock, so that concurrent first messages of one sequence share a single
        // destination sequence.
        synchronized(destinationSequences) {
            //let sequence factories know about new server sequences
            //creates a new sequence if none existing
            sequenceRegistry.getSequence(wsrmSequence.identifier,
                    false, bookmark.getCurrentState().getServiceEndpointContext().getServiceEndpoint(), false);

            sequence = (IWSRMDestinationSequence)
                destinationSequences.findSequence(wsrmSequence.identifier);

            if (sequence == null) {
                ISequence iSequence = createSequence(wsrmSequence.identifier,
                        bookmark);

                sequence = (IWSRMDestinationSequence)
                    destinationSequences.createWSRMSequence(
                        iSequence, messageTransmiter, messageDispatcher);
                destinationSequences.registerWSRMSequence(sequence);
            }
        }

         // The false argument, as opposed to true on the client path, marks this message as
         // server-side for the destination sequence.
         final WSRMDestinationMessage wsrmMessage
            = sequence.initializeDestinationMessage(bookmark,
                messageContext, wsrmSequence, false, fault, policy);
        IWaitHandle waitHandle = sequence.enqueueForDelivery(wsrmMessage,
                waitForResponse, waitForAck);

        // This condition reduces to "not both flags set". For example, with waitForAck true and
        // waitForResponse false, the ack is sent back separately now. With both true, no separate
        // ack is sent here, and the ack rides on the response below.
        if (!waitForAck || (waitForAck && !waitForResponse)) {
              sequence.sendSequenceAckToSource(bookmark, ((WaspSOAPMessage) messageContext.getMessage())
                    .getMessageFactory());
        }
        InvocationState responseState = null;
        if (waitHandle != null) {
            // After the wait, the response's output sequence becomes the active output sequence in
            // its call context, so an outbound reply is sent on that sequence.
            waitHandle.waitOn();
            responseState =
                (InvocationState) waitHandle.getResponse();
            if (responseState != null) {
                ISequence.setActiveOutputSequence(responseState.getOutputSequence(),
                        responseState.getCallContext().getContextData());
            }
        }

        // When an ack is awaited, it is serialized into the response's header. If there is no
        // response, it goes into a new message with an action added, and NOT_SEQUENCE_IN_RESPONSE
        // records that this reply has no sequence header of its own.
        if (waitForAck) {
            try {
                SOAPMessage ackMessage = null;
                if (responseState != null) {
                    ackMessage = responseState.getMessage();
                } else {
                    ackMessage = ((WaspSOAPMessage) messageContext.getMessage())
                            .getMessageFactory().createMessage();
                    WSRMSequenceAckMessage.addActionToMessage(ackMessage);
                    bookmark.getCurrentState().getCallContext()
                        .getContextData().put(NOT_SEQUENCE_IN_RESPONSE, Boolean.TRUE);
                }
                dbg.debug("[SERVER INPUT] Attaching ack to anonymous response, ID="
                    + wsrmMessage.getMessageNumber() + ", sequence="
                    + sequence.getID());
                WSRMSerializationHelper.serializeSequenceAck(ackMessage
                        .getSOAPPart().getEnvelope().getHeader(), sequence
                        .createWsrmSequenceAck());
                // A new state is created only for the freshly built ack message; a real response
                // keeps its own state.
                if (responseState == null) {
                    responseState = new InvocationState(bookmark.getCurrentState()
                            .getCallContext(), bookmark.getCurrentState()
                            .getMessageContextProperties(), ackMessage);
                }
            } catch (SOAPException e) {
                // On failure the method still returns responseState, which may be null.
                dbg.error("Can't create acknowledgement messge", e);
            }
        }
        return responseState;
    }

    /**
     * Client-side handling of an inbound reply. A message with no sequence header is returned as
     * is, so that plain replies still reach the caller. Otherwise it finds or creates the
     * destination sequence, queues the message, always sends an ack to the source, and waits when
     * a handle is returned.
     */
    private final InvocationState handleClientWSRMSequence(WSRMSequence wsrmSequence,
            Bookmark bookmark, SOAPMessageContext messageContext, boolean waitForResponse,
            boolean waitForAck, boolean fault, WSRMPolicy policy)
            throws WSRMSequenceException {
        if (wsrmSequence == null) {
            return new InvocationState(bookmark.getCurrentState()
                    .getCallContext(), bookmark.getCurrentState()
                    .getMessageContextProperties(), messageContext.getMessage());
        }

        IWSRMDestinationSequence sequence = null;

        synchronized(destinationSequences) {
            //let sequence factories know about new client sequences
            //creates a new sequence if none existing
            sequenceRegistry.getSequence(wsrmSequence.identifier, false,
                    bookmark.getCurrentState().getServiceClientContext().getServiceClient(),
                    false);

            // The same locked find-or-create as the server path, except that the registry is told
            // about the service client.
            sequence = (IWSRMDestinationSequence)
                destinationSequences.findSequence(wsrmSequence.identifier);

            if (sequence == null) {
                final ISequence iSequence = createSequence(wsrmSequence.identifier, bookmark);

                sequence = (IWSRMDestinationSequence) destinationSequences.createWSRMSequence(
                        iSequence, messageTransmiter, messageDispatcher);
                destinationSequences.registerWSRMSequence(sequence);
            }
        }

        final WSRMDestinationMessage wsrmMessage =
            sequence.initializeDestinationMessage(bookmark,
                messageContext, wsrmSequence, true, fault, policy);

        // if the ack is requested on {Block,Wait} we need to wait for the
        // reply anyways.
        if (waitForAck == true) {
            waitForResponse = true;
        }

        final IWaitHandle waitHandle = sequence.enqueueForDelivery(wsrmMessage,
                waitForResponse, waitForAck);

        // Unlike the server path, the ack goes back to the source unconditionally.
        sequence.sendSequenceAckToSource(bookmark, ((WaspSOAPMessage)messageContext.getMessage())
                .getMessageFactory());

        if (waitHandle != null) {
            waitHandle.waitOn();
            final InvocationState invocationState = (InvocationState) waitHandle.getResponse();
            // Once the reply has been delivered, its WS-RM message number is recorded as the
            // current number on the generic sequence.
            sequence.getSequence().setCurrentMessageNumber(wsrmMessage.getMessageNumber());

            return invocationState;
        }
        return null;
    }

    private final void handleWSRMSequenceAck(WSRMSequenceAck sequenceAck)
            throws WSRMSequenceException {
        // Acks are matched only against source sequences, since they acknowledge messages this
        // side transmitted.
        IWSRMSourceSequence sequence = null;

        if (sequenceAck != null) {
            // Never null afterwards: findSourceSequence throws UnknownSequence instead of
            // returning null.
            sequence = findSourceSequence(sequenceAck.identifier);
            sequence.ackSentMessage(sequenceAck);
        }
    }

    /**
     * Answers an AckRequested header. It returns the state unchanged when there is no such header.
     * In anonymous mode it writes the ack into the outgoing message; otherwise it sends the ack to
     * the source.
     */
    private final InvocationState handleWSRMAckRequest(
            WSRMAckRequested ackRequested, InvocationState invocationState,
            Bookmark bookmark, MessageFactory factory, boolean anonymous)
            throws WSRMSequenceException {

        if (ackRequested == null) {
            return invocationState;
        }

        IWSRMDestinationSequence sequence = findDestinationSequence(ackRequested.identifier);
        if (sequence == null) {
            throw new WSRMSequenceException(ackRequested.identifier,
                    WSRMSequenceException.FaultCode.UnknownSequence);
        }

        if (anonymous) {
            // Without a Sequence header on the server there is no state yet to carry the ack.
            if (invocationState == null) {
                // The state starts with a null message, and the message is created just below.
                invocationState = new InvocationState(bookmark.getCurrentState().getCallContext(),
                        bookmark.getCurrentState().getMessageContextProperties(), null);
            }
            SOAPMessage message = invocationState.getMessage();
            try {
                if (message == null) {
                    // The new message gets LN_SEQUENCE_ACK as its SOAP action, so a reply built
                    // only for the ack carries one.
                    message = factory.createMessage();
                    ((WaspSOAPMessage)message).setSOAPAction(WSRMConstants.LN_SEQUENCE_ACK);
                }

                WSRMSerializationHelper.serializeSequenceAck(message.getSOAPPart()
                        .getEnvelope().getHeader(), sequence.createWsrmSequenceAck());
                // The message is stored back in the state, because it may have been created here.
                invocationState.setMessage(message);
            } catch (SOAPException e) {
                dbg.warn("Can't send ack", e);
            }
        } else {
            sequence.sendSequenceAckToSource(bookmark, factory);
        }

        return invocationState;
    }

    /**
     * Throws UnknownSequence rather than returning null; the same holds for
     * findDestinationSequence.
     */
    private final IWSRMSourceSequence findSourceSequence(String identifier)
            throws WSRMSequenceException {
        // The lookup is done under the same lock that writers take when they find or create
        // sequences.
        synchronized(sourceSequences) {
            IWSRMSourceSequence sequence =
                (IWSRMSourceSequence) sourceSequences.findSequence(identifier);
            if (sequence == null) {
                throw new WSRMSequenceException(identifier,
                        WSRMSequenceException.FaultCode.UnknownSequence);
            }
            return sequence;
        }
    }

    private final IWSRMDestinationSequence findDestinationSequence(String identifier)
            throws WSRMSequenceException {
        // The destination-side lookup works like findSourceSequence, using the destination store's
        // lock.
        synchronized(destinationSequences) {
            IWSRMDestinationSequence sequence
                = (IWSRMDestinationSequence) destinationSequences.findSequence(identifier);
            if (sequence == null) {
                throw new WSRMSequenceException(identifier,
                        WSRMSequenceException.FaultCode.UnknownSequence);
            }
            return sequence;
        }
    }

    /**
     * Creates the generic sequence through the registry, using the service client on the client
     * side (processing type 1) or the service endpoint otherwise. It may return null, in which
     * case no provider name is set.
     */
    private final ISequence createSequence(final String sequenceIdentifier,
        final Bookmark bookmark) {
        ISequence sequence = null;
        // processing type 1 is the client side
        if (bookmark.getCurrentState().getProcessingType() == 1) {
            sequence = sequenceRegistry.createSequence(sequenceIdentifier, false,
                    bookmark.getCurrentState().getServiceClientContext()
                            .getServiceClient(), false);
        } else {
            sequence = sequenceRegistry.createSequence(sequenceIdentifier, false,
                    bookmark.getCurrentState().getServiceEndpointContext()
                            .getServiceEndpoint(), false);
        }

        if (sequence != null) {
            sequence.setProviderName("http://schemas.xmlsoap.org/ws/2003/03/rm");
        }

        return sequence;
    }
}
