/*
 * Stand-in of the host runtime: a place in a handler chain to continue from, with the state of the
 * processing there. It is stored with message records; init(Processing) re-binds it on load.
 */
package org.ixretia.wasp.rpc.handler;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.handler.Handler;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Current;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.ServiceClientContext;
import org.ixretia.wasp.webservice.ServiceEndpointContext;

public class Bookmark implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private transient Processing processing;
    /** The request in progress when the bookmark was made, for replies that go back on its channel. */
    private transient Processing.Exchange exchange;
    /** Index of the handler the bookmark was made in, -1 before the first. */
    private final int position;
    private CurrentState currentState;

    public Bookmark(Processing processing, int position, Processing.Exchange exchange, CurrentState state) {
        this.processing = processing;
        this.position = position;
        this.exchange = exchange;
        this.currentState = state;
    }

    public void init(Processing processing) {
        this.processing = processing;
        currentState.processing = processing;
    }

    public CurrentState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(CurrentState state) {
        if (state.processing == null) {
            state.processing = processing;
        }
        currentState = state;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the rest of the output chain and sends: a client to its service, a server where
     * "connection.to" points. When that address is missing or anonymous the message goes back as
     * the response of the request in progress.
     *
     * @return the response after the input chain, or null when none comes back
     */
    public InvocationState handleOutput(InvocationState state) throws RemoteException {
        CallContext context = contextOf(state);
        String to = processing.destination(context, state.getMessage());
        WaspSOAPMessageContext cx = messageContext(state, context);
        Object[] previous = Current.enter(context, processing.getType());
        try {
            if (rest(cx, true) >= 0) {
                return cx.state();
            }
            if (to == null) {
                if (exchange != null) {
                    exchange.reply = cx.getMessage();
                }
                return null;
            }
            return processing.response(processing.send(to, cx.getMessage()), context);
        } finally {
            Current.leave(previous);
        }
    }

    /** Runs the rest of the output chain without sending. */
    public InvocationState handleShortOutput(InvocationState state) {
        return rest(state, true, false);
    }

    /** Runs the rest of the input chain and returns the state to the waiting call. */
    public InvocationState handleShortInput(InvocationState state) {
        return rest(state, false, false);
    }

    /**
     * Runs the rest of the input chain, then the service or the client's response callback.
     *
     * @return the response state, null for a one-way operation
     */
    public InvocationState handleInput(InvocationState state) {
        return rest(state, false, true);
    }

    /** Tells the client application that its one-way message was acknowledged. */
    public void oneWayAck(String messageId) {
        processing.oneWayAck(messageId);
    }

    private InvocationState rest(InvocationState state, boolean output, boolean invoke) {
        CallContext context = contextOf(state);
        WaspSOAPMessageContext cx = messageContext(state, context);
        Object[] previous = Current.enter(context, processing.getType());
        try {
            return rest(cx, output) < 0 && invoke ? processing.invoke(cx, context) : cx.state();
        } finally {
            Current.leave(previous);
        }
    }

    /** Runs the handlers after this bookmark's one; returns the index that stopped, else -1. */
    private int rest(WaspSOAPMessageContext cx, boolean output) {
        Handler skip = position < 0 ? null : processing.chain().getHandler(position).getHandler();
        return processing.run(cx, output, processing.ascending(output) ? position + 1 : position - 1, skip);
    }

    private CallContext contextOf(InvocationState state) {
        return state.getCallContext() != null ? state.getCallContext() : currentState.getCallContext();
    }

    private WaspSOAPMessageContext messageContext(InvocationState state, CallContext context) {
        Map properties = state.getMessageProperties() != null ? state.getMessageProperties()
                : currentState.getMessageContextProperties();
        return new WaspSOAPMessageContext(processing, exchange, context, properties, state.getMessage());
    }

    /** The state of a processing: its call context and message context properties. */
    public static class CurrentState implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        private CallContext callContext;
        private HashMap properties;
        transient Processing processing;

        public CurrentState(CallContext callContext, Map properties, Processing processing) {
            this.callContext = callContext;
            this.properties = properties == null ? null : new HashMap(properties);
            this.processing = processing;
        }

        public CallContext getCallContext() {
            return callContext;
        }

        public Map getMessageContextProperties() {
            return properties;
        }

        public int getProcessingType() {
            return processing.getType();
        }

        public ServiceEndpointContext getServiceEndpointContext() {
            return new ServiceEndpointContext(processing);
        }

        public ServiceClientContext getServiceClientContext() {
            return new ServiceClientContext(processing);
        }

        /** Takes the given context's data into this state and into the call on this thread. */
        public void applyCallContext(CallContext context) {
            CallContext current = Current.getCallContext();
            if (context != null && context != callContext) {
                callContext.getContextData().putAll(context.getContextData());
            }
            if (context != null && current != null && current != context) {
                current.getContextData().putAll(context.getContextData());
            }
        }

        /** A copy with its own call context data and properties. */
        public Object clone() {
            try {
                CurrentState copy = (CurrentState) super.clone();
                copy.callContext = callContext == null ? null : new CallContext(callContext);
                copy.properties = properties == null ? null : new HashMap(properties);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A message on its way through a processing. */
    public static class InvocationState extends CurrentState {

        private static final long serialVersionUID = 1L;

        private transient SOAPMessage message;
        private transient ISequence outputSequence;
        private boolean fault;

        public InvocationState(CallContext callContext, Map properties, SOAPMessage message) {
            super(callContext, properties, null);
            this.message = message;
        }

        public SOAPMessage getMessage() {
            return message;
        }

        public void setMessage(SOAPMessage message) {
            this.message = message;
        }

        public Map getMessageProperties() {
            return getMessageContextProperties();
        }

        public boolean isFault() {
            return fault;
        }

        public void setFault(boolean fault) {
            this.fault = fault;
        }

        public ISequence getOutputSequence() {
            return outputSequence;
        }

        public void setOutputSequence(ISequence outputSequence) {
            this.outputSequence = outputSequence;
        }
    }
}
