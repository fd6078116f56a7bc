/*
 * Stand-in of the host runtime: a service endpoint (processing type 2) or a client (type 1, with an
 * endpoint of its own when it takes replies asynchronously). It runs its handler chain as JAX-RPC
 * does: a request first to last, a response last to first, a fault through handleFault.
 */
package org.ixretia.wasp.webservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.rpc.handler.Handler;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.idoox.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.AddressingHeadersHelper;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.handler.WaspHandlerInfo;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.SequenceRegistry;
import org.ixretia.wasp.soap.WaspInternalSOAPMessage;
import org.ixretia.wasp.soap.WaspSOAPMessage;

public class Processing {

    /** The application behind a processing. */
    public interface Application {

        /**
         * A service returns its response, or null for a one-way operation; a client takes a
         * response that reached its endpoint and returns null.
         */
        SOAPMessage invoke(SOAPMessage message, CallContext context) throws Exception;

        /** The client's one-way message was acknowledged. */
        default void oneWayAck(String messageId) {
        }
    }

    /** The request in progress at an endpoint: a reply for its channel waits here. */
    public static final class Exchange {
        public SOAPMessage reply;
    }

    /** Call context key of the address the processing's messages go to, or came from. */
    private static final String SOURCE = "connection.source";

    private static final Map<String, Processing> DEPLOYED = new ConcurrentHashMap<>();

    private final int type;
    private final String path;
    private final Application application;

    /**
     * @param type 1 client, 2 server
     * @param path the endpoint's path, deployed in this JVM; null for a client without endpoint
     */
    public Processing(int type, String path, Application application) {
        this.type = type;
        this.path = path;
        this.application = application;
        if (path != null) {
            DEPLOYED.put(path, this);
        }
    }

    public static Processing find(String path) {
        return path == null ? null : DEPLOYED.get(path);
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getAddress() {
        try {
            return path == null ? null : Wasp.getAbsolutePath("http", path);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public HandlerRepository.HandlerChainRepresentation chain() {
        HandlerRepository repository = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        return repository.getHandlerChain(type == 1 ? "DefaultClientHandlers" : "DefaultServerHandlers");
    }

    /** A client's request and a server's response run first to last. */
    public boolean ascending(boolean output) {
        return output == (type == 1);
    }

    /** The index a direction starts at. */
    private int first(boolean output) {
        return ascending(output) ? 0 : chain().getHandlersCount() - 1;
    }

    /**
     * The client's call: the output chain, the transport, the input chain on the response. A
     * response taken from an input sequence with explicit confirmation is confirmed here, once the
     * application has it.
     */
    public SOAPMessage call(String address, SOAPMessage request, CallContext context) throws RemoteException {
        Map data = context.getContextData();
        data.put(SOURCE, address);
        policy(data);
        Bookmark start = new Bookmark(this, -1, null, new Bookmark.CurrentState(context, new HashMap(), this));
        Bookmark.InvocationState response = start.handleOutput(new Bookmark.InvocationState(context, null, request));
        Object input = data.remove("sequence.input");
        if (input instanceof ISequence && ((ISequence) input).isExplicitConfirmation()) {
            ISequence sequence = (ISequence) input;
            SequenceRegistry registry = (SequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
            registry.getProvider(sequence.getProviderName()).onMessageConfirmation(sequence, sequence.getCurrentMessageNumber());
        }
        return response == null ? null : response.getMessage();
    }

    /** A message that the transport brought to this endpoint; returns what goes back, or null. */
    public SOAPMessage receive(SOAPMessage message, String cameFrom) {
        CallContext context = new CallContext();
        Map data = context.getContextData();
        policy(data);
        data.put("serverbookmark.request.schema", "http");
        data.put(SOURCE, cameFrom);
        Exchange exchange = new Exchange();
        WaspSOAPMessageContext cx = input(context, exchange, message);
        Object[] previous = Current.enter(context, type);
        try {
            int stop = run(cx, false, first(false), null);
            if (stop < 0) {
                Bookmark.InvocationState response = invoke(cx, context);
                if (response == null) {
                    return exchange.reply;
                }
                cx.setMessage(response.getMessage());
                stop = first(true);
            } else if (cx.state() == null) {
                return exchange.reply;
            }
            // turned round: the output handlers run from there back to the first
            run(cx, true, stop, null);
            return cx.state() == null ? exchange.reply : cx.getMessage();
        } catch (RuntimeException e) {
            return fault(message, e);
        } finally {
            Current.leave(previous);
        }
    }

    /** Runs the response to something this processing sent through its input chain. */
    public Bookmark.InvocationState response(SOAPMessage response, CallContext context) {
        if (response == null) {
            return null;
        }
        WaspSOAPMessageContext cx = input(context, null, response);
        run(cx, false, first(false), null);
        return cx.state();
    }

    /**
     * Runs the handlers of one direction from index from, skipping the handler skip.
     *
     * @return the index of the handler that returned false, -1 when all ran
     */
    public int run(WaspSOAPMessageContext cx, boolean output, int from, Handler skip) {
        HandlerRepository.HandlerChainRepresentation chain = chain();
        boolean ascending = ascending(output);
        boolean fault = hasFault(cx.getMessage());
        int direction = fault ? 12 : output ? 2 : 1;
        for (int i = from; i >= 0 && i < chain.getHandlersCount(); i += ascending ? 1 : -1) {
            WaspHandlerInfo info = chain.getHandler(i);
            if ((info.getDirection() & direction) == 0 || info.getHandler() == skip) {
                continue;
            }
            cx.setPosition(i);
            Handler handler = info.getHandler();
            boolean go = fault ? handler.handleFault(cx)
                    : output == (type == 1) ? handler.handleRequest(cx) : handler.handleResponse(cx);
            if (!go) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Hands the message to the application: a service's response comes back as a state; a client's
     * callback takes an asynchronous result.
     */
    public Bookmark.InvocationState invoke(WaspSOAPMessageContext cx, CallContext context) {
        SOAPMessage message = cx.getMessage();
        if (type == 1) {
            context.getContextData().put("runtime.invocation.async.asyncresult", message);
        }
        SOAPMessage response;
        try {
            response = application.invoke(message, context);
        } catch (Exception e) {
            response = fault(message, e);
        }
        cx.setMessage(response);
        return response == null ? null : cx.state();
    }

    public void oneWayAck(String messageId) {
        application.oneWayAck(messageId);
    }

    /**
     * Where an output goes: a client to its service; a server after "connection.to", 1 the source
     * of the input, 2 its reply address, 3 its fault address. Null when that address is missing or
     * anonymous. The address becomes the To of the output's addressing headers.
     */
    public String destination(CallContext context, SOAPMessage message) {
        Map data = context.getContextData();
        AddressingHeaders input = (AddressingHeaders) data.get("addressing.input");
        Integer connectionTo = (Integer) data.get("connection.to");
        int to = type == 1 ? 1 : connectionTo != null ? connectionTo : hasFault(message) ? 3 : 2;
        String address;
        if (to == 1) {
            boolean from = input != null && input.from != null && !input.from.isAnonymous();
            address = from ? input.from.getAddress() : (String) data.get(SOURCE);
        } else if (input == null) {
            address = null;
        } else {
            address = to == 2 ? AddressingHeadersHelper.getReplyAddress(input) : AddressingHeadersHelper.getFaultAddress(input);
        }
        if (address == null || new EndpointReference(address).isAnonymous()) {
            return null;
        }
        AddressingHeaders output = (AddressingHeaders) data.get("addressing.output");
        if (output != null) {
            output = output.copy();
            output.to = new EndpointReference(address);
            data.put("addressing.output", output);
        }
        return address;
    }

    /** Sends through the transport and returns the response, or null. */
    public SOAPMessage send(String to, SOAPMessage message) throws RemoteException {
        return Transport.send(getAddress(), to, message);
    }

    public static boolean hasFault(SOAPMessage message) {
        return message instanceof WaspInternalSOAPMessage && ((WaspInternalSOAPMessage) message).hasFault(null);
    }

    /** The path of an address of this host. */
    static String pathOf(String address) {
        try {
            return new URL(address).getPath();
        } catch (MalformedURLException e) {
            return address;
        }
    }

    private WaspSOAPMessageContext input(CallContext context, Exchange exchange, SOAPMessage message) {
        WaspSOAPMessageContext cx = new WaspSOAPMessageContext(this, exchange, context, new HashMap(), message);
        cx.setProperty("MessageSourceImpl.headerPresent", Boolean.TRUE);
        return cx;
    }

    private static void policy(Map data) {
        data.putIfAbsent("policy.input", Wasp.getPolicy());
        data.putIfAbsent("policy.output", Wasp.getPolicy());
    }

    private static SOAPMessage fault(SOAPMessage request, Exception e) {
        try {
            SOAPMessage fault = ((WaspSOAPMessage) request).getMessageFactory().createMessage();
            fault.getSOAPBody().addFault().setFaultString(String.valueOf(e));
            return fault;
        } catch (SOAPException f) {
            throw new IllegalStateException(f);
        }
    }
}
