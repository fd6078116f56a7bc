/*
 * Stand-in of the host runtime: the example that does the host's part. It sets the host up, loads
 * the WS-RM module as the host does, deploys an echo service at http://localhost/echo and, as the
 * client, sends each argument as one request on one reliable sequence. Settings (system
 * properties): maxTransmitingThreads, maxDispatchingThreads, wsrm.oneway, wsrm.async,
 * wsrm.replySequence, wsrm.drop, wsrm.store, wsrm.wait (ms) and wsrm.policy.<Assertion>.
 */
package example;

import com.ixretia.wasp.wsrm.provider.WSRMProviderImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.idoox.config.Configurable;
import org.idoox.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.addressing.EndpointReference;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.ISequenceRegistry;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceRegistry;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Processing;

public class ReliableEcho {

    public static final String SERVICE = "http://localhost/echo";
    private static final String NS = "urn:example:echo";

    /** "#n: text" for each message the service got, n its WS-RM message number. */
    public final List<String> delivered = new CopyOnWriteArrayList<>();
    /** The texts of the responses that reached the client application. */
    public final List<String> responses = new CopyOnWriteArrayList<>();
    /** The message IDs of one-way messages whose acknowledgement reached the application. */
    public final List<String> acknowledged = new CopyOnWriteArrayList<>();

    private final Properties settings;
    private final boolean async;
    private final Map<String, ISequence> replySequences = new ConcurrentHashMap<>();
    public final SequenceRegistry registry;
    public final MessageFactory factory;
    public final Processing client;
    public WSRMProviderImpl module;

    public ReliableEcho(Properties settings) throws Exception {
        this.settings = settings;
        async = Boolean.parseBoolean(settings.getProperty("wsrm.async"));
        Wasp.start(settings);
        registry = (SequenceRegistry) Context.getInstance(ISequenceRegistry.class.getName());
        factory = ProviderConnectionFactory.newInstance().createConnection().createMessageFactory("soap11");
        new Processing(2, "/echo", this::serve);
        client = new Processing(1, async ? "/client" : null, new Processing.Application() {
            public SOAPMessage invoke(SOAPMessage response, CallContext context) throws Exception {
                received(response);
                return null;
            }

            public void oneWayAck(String messageId) {
                acknowledged.add(messageId);
                System.out.println("client: one-way message " + messageId + " acknowledged");
            }
        });
    }

    /** Loads the module as the host does and prints the handler chains. */
    public void load() {
        Map<String, Object> limits = new HashMap<>();
        for (String name : new String[] {"maxTransmitingThreads", "maxDispatchingThreads"}) {
            if (settings.getProperty(name) != null) {
                limits.put(name, settings.getProperty(name));
            }
        }
        module = new WSRMProviderImpl();
        module.load(new Configurable(limits));
        module.init();
        HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        for (String chain : new String[] {"DefaultClientHandlers", "DefaultServerHandlers"}) {
            System.out.println(chain + ": " + handlers.getHandlerChain(chain));
        }
    }

    /** Opens an output sequence and sends each text as one message on it, the last one marked. */
    public ISequence send(String... texts) throws Exception {
        if (texts.length == 0) {
            return null;
        }
        ISequence sequence = registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, client, false);
        for (int i = 0; i < texts.length; i++) {
            sequence.setLastMessage(i == texts.length - 1);
            call(context(sequence), texts[i]);
        }
        return sequence;
    }

    /** A call context with the sequence active; a one-way method, From, ReplyTo and MessageID as set. */
    public CallContext context(ISequence sequence) {
        CallContext context = new CallContext();
        ISequence.setActiveOutputSequence(sequence, context.getContextData());
        if (Boolean.parseBoolean(settings.getProperty("wsrm.oneway"))) {
            context.getContextData().put("oneway.method", "notify");
        }
        if (async) {
            AddressingHeaders addressing = new AddressingHeaders(null);
            addressing.from = addressing.replyTo = new EndpointReference(client.getAddress());
            addressing.messageID = "urn:uuid:" + UUID.randomUUID();
            context.getContextData().put("addressing.output", addressing);
        }
        return context;
    }

    /** Sends one request through the client's handler chain; returns what the call returned. */
    public SOAPMessage call(CallContext context, String text) throws Exception {
        boolean oneWay = context.getContextData().containsKey("oneway.method");
        SOAPMessage request = factory.createMessage();
        request.getSOAPBody().addChildElement(oneWay ? "notify" : "echo", "e", NS).addTextNode(text);
        SOAPMessage response = client.call(SERVICE, request, context);
        if (response != null && !oneWay) {
            received(response);
        }
        return response;
    }

    /** Waits, at most wsrm.wait ms, until every sequence is COMPLETE; prints their states. */
    public boolean await() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.parseLong(settings.getProperty("wsrm.wait", "20000"));
        boolean complete = false;
        while (!complete && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            complete = registry.getSequences().stream().allMatch(s -> s.getState() == Sequence.State.COMPLETE);
        }
        registry.getSequences().forEach(s -> System.out.println(s));
        return complete;
    }

    public void destroy() {
        module.destroy();
    }

    /** The service: echoes an echo request, takes a notify one-way. */
    private SOAPMessage serve(SOAPMessage request, CallContext context) throws Exception {
        SOAPElement body = (SOAPElement) request.getSOAPBody().getChildElements().next();
        ISequence input = (ISequence) context.getContextData().get("sequence.input");
        String entry = "#" + (input == null ? "-" : input.getCurrentMessageNumber()) + ": " + body.getValue();
        delivered.add(entry);
        System.out.println("service got " + entry);
        if ("notify".equals(body.getLocalName())) {
            return null;
        }
        if (input != null && Boolean.parseBoolean(settings.getProperty("wsrm.replySequence"))) {
            Processing service = Processing.find("/echo");
            ISequence reply = replySequences.computeIfAbsent(input.getID(),
                    id -> registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, service, false));
            reply.setLastMessage(input.getLength() == input.getCurrentMessageNumber());
            ISequence.setActiveOutputSequence(reply, context.getContextData());
        }
        SOAPMessage response = ((org.ixretia.wasp.soap.WaspSOAPMessage) request).getMessageFactory().createMessage();
        response.getSOAPBody().addChildElement("echoResponse", "e", NS).addTextNode(body.getValue());
        return response;
    }

    private void received(SOAPMessage response) throws Exception {
        Object body = response.getSOAPBody().getChildElements().hasNext() ? response.getSOAPBody().getChildElements().next() : null;
        String text = response.getSOAPBody().hasFault() ? "fault " + response.getSOAPBody().getFault().getFaultString()
                : body instanceof SOAPElement ? ((SOAPElement) body).getValue() : "(empty)";
        responses.add(text);
        System.out.println("client got response: " + text);
    }

    public static void main(String[] args) throws Exception {
        ReliableEcho echo = new ReliableEcho(System.getProperties());
        echo.load();
        echo.send(args);
        echo.await();
        echo.destroy();
    }
}
