/*
 * Drives the receiving side of the WS-RM module through the ReliableEcho example. Hand-built SOAP
 * messages carrying wsrm Sequence, AckRequested or SequenceAcknowledgement headers are posted
 * straight to the echo endpoint. Each test then checks the reply, the service's delivered list or
 * the sink endpoint. One ReliableEcho with its loaded module serves every test, so each test opens
 * sequences under fresh identifiers and reset clears the shared per-test state first. Sequence
 * faults are read back with WSRMSerializationHelper and matched by fault code and sequence
 * identifier.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.wsrm.serialization.WSRMAckRequested;
import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSequenceAck;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import example.ReliableEcho;

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.JAXRPCException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.sequence.SequenceException;
import org.ixretia.wasp.webservice.Processing;
import org.ixretia.wasp.webservice.Transport;
import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;
import org.ixretia.wasp.wsrm.WSRMSequenceException;
import org.ixretia.wasp.wsrm.WSRMSequenceException.FaultCode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4, 6 and 7: messages posted to the echo endpoint by hand, and sequence faults. */
class SequenceFaultTest {

    /**
     * The wsa:FaultTo address used in terminatedSequenceIsFaultedToTheFaultAddress; whatever the
     * /sink endpoint set up in load receives ends up in the sink list.
     */
    static final String SINK = "http://localhost/sink";
    /**
     * ReliableEcho keeps this same Properties object and reads it again on each request (serve
     * checks wsrm.replySequence), so a test can change a setting after startup.
     */
    static final Properties settings = new Properties();
    /**
     * A copy-on-write list, so the sink application can add entries on another thread while the
     * test reads the list.
     */
    static final List<SOAPMessage> sink = new CopyOnWriteArrayList<>();
    static ReliableEcho echo;

    @BeforeAll
    static void load() throws Exception {
        // This is set before ReliableEcho is built so that it is among the settings passed to
        // Wasp.start.
        settings.setProperty("wsrm.policy.RetransmissionInterval", "4000");
        echo = new ReliableEcho(settings);
        // A second server endpoint of processing type 2, the same type ReliableEcho gives /echo.
        // Its application records each message and returns null, so it sends no answer.
        new Processing(2, "/sink", (message, context) -> {
            sink.add(message);
            return null;
        });
        // The module is loaded only after both endpoints have been registered.
        echo.load();
    }

    @AfterAll
    static void destroy() {
        echo.destroy();
    }

    @BeforeEach
    void reset() {
        // Only invalidAcknowledgementIsRefused turns reply sequences on, and removing the setting
        // here keeps the service from opening reply sequences in the other tests.
        settings.remove("wsrm.replySequence");
        // The service's delivered list outlives each test, and the tests compare it as a whole
        // list, so it must start empty.
        echo.delivered.clear();
    }

    /**
     * Message 1, marked last, is posted twice. The copy must not reach the service a second time.
     * Its reply has an empty body and only a SequenceAcknowledgement whose first range ends at 1.
     */
    @Test
    void duplicateIsDroppedAndAcknowledgedAgain() throws Exception {
        String id = newId();
        post(sequenced(id, 1, true, "once"));

        SOAPMessage again = post(sequenced(id, 1, true, "once"));

        assertEquals(List.of("#1: once"), echo.delivered);
        // An empty body shows the duplicate produced no echo response.
        assertFalse(again.getSOAPBody().getChildElements().hasNext());
        assertEquals(1, WSRMSerializationHelper.deserializeSequenceAck(again.getSOAPHeader()).ranges[0].getUpper());
    }

    /**
     * Message 1 is posted without the last marker, then a bodyless message carrying only
     * AckRequested. The response must acknowledge that sequence with the range [1-1].
     */
    @Test
    void ackRequestedIsAnsweredInTheResponse() throws Exception {
        String id = newId();
        post(sequenced(id, 1, false, "first"));
        SOAPMessage request = message(null);
        WSRMSerializationHelper.serializeAckRequested(request.getSOAPHeader(), new WSRMAckRequested(id));

        WSRMSequenceAck ack = WSRMSerializationHelper.deserializeSequenceAck(post(request).getSOAPHeader());

        assertEquals(id, ack.identifier);
        assertEquals("[1-1]", ack.ranges[0].toString());
    }

    /**
     * Both an AckRequested and a SequenceAcknowledgement for an identifier that was never opened
     * must draw an UnknownSequence fault naming that identifier, returned as the HTTP response.
     */
    @Test
    void unknownSequenceIsFaultedBackOnTheChannel() throws Exception {
        SOAPMessage ackRequested = message(null);
        WSRMSerializationHelper.serializeAckRequested(ackRequested.getSOAPHeader(), new WSRMAckRequested("urn:nobody"));
        assertFault(FaultCode.UnknownSequence, "urn:nobody", post(ackRequested));

        SOAPMessage ack = message(null);
        WSRMSerializationHelper.serializeSequenceAck(ack.getSOAPHeader(), new WSRMSequenceAck("urn:nobody",
                new WSRMAcknowledgementRange[] {new WSRMAcknowledgementRange(1, 1)}));
        assertFault(FaultCode.UnknownSequence, "urn:nobody", post(ack));
    }

    /**
     * Message 2 arrives first, marked last, which fixes the sequence length at 2. Message 3 is
     * then refused, and only messages 1 and 2 reach the service, in order.
     */
    @Test
    void messagePastTheLastNumberIsRefusedAndNeverDelivered() throws Exception {
        String id = newId();
        SOAPMessage last = sequenced(id, 2, true, "second");
        // Message 2 is posted on another thread and awaited only after message 1 has gone in, so
        // the test does not block on it in the meantime.
        CompletableFuture<SOAPMessage> second = CompletableFuture.supplyAsync(() -> post(last));
        // The test polls until the server-side sequence exists with length 2. Only once the last
        // marker of message 2 has been recorded does number 3 lie past the last number.
        while (echo.registry.getSequences().stream().noneMatch(s -> s.getID().equals(id) && s.getLength() == 2)) {
            Thread.sleep(10);
        }

        assertFault(FaultCode.LastMessageNumberExceeded, id, post(sequenced(id, 3, false, "third")));

        post(sequenced(id, 1, false, "first"));
        assertNotNull(second.get(10, TimeUnit.SECONDS));
        // The pause gives delivery of message 2 time to finish before the list check. Message 3
        // must not appear in the list.
        Thread.sleep(600);
        assertEquals(List.of("#1: first", "#2: second"), echo.delivered);
    }

    /**
     * With replySequence on, the service opens a reply sequence, and its Sequence header comes
     * back in the response. Acknowledging messages 1 to 5 of that sequence, when only message 1
     * was sent on it, must be refused with InvalidAcknowledgement naming the reply sequence.
     */
    @Test
    void invalidAcknowledgementIsRefused() throws Exception {
        settings.setProperty("wsrm.replySequence", "true");
        SOAPMessage response = post(sequenced(newId(), 1, false, "first"));
        String reply = WSRMSerializationHelper.deserializeSequence(response.getSOAPHeader()).identifier;
        SOAPMessage ack = message(null);
        WSRMSerializationHelper.serializeSequenceAck(ack.getSOAPHeader(), new WSRMSequenceAck(reply,
                new WSRMAcknowledgementRange[] {new WSRMAcknowledgementRange(1, 5)}));

        assertFault(FaultCode.InvalidAcknowledgement, reply, post(ack));
    }

    /**
     * The server's copy of the sequence is aborted after message 1. Message 2 carries a
     * wsa:FaultTo pointing at the sink, so the SequenceTerminated fault must arrive there, nothing
     * comes back on the channel, and message 2 is not delivered.
     */
    @Test
    void terminatedSequenceIsFaultedToTheFaultAddress() throws Exception {
        String id = newId();
        post(sequenced(id, 1, false, "first"));
        ISequence sequence = echo.registry.getSequence(id, false, null, false);
        sequence.abort(new SequenceException("stopped by the operator", sequence));
        SOAPMessage next = sequenced(id, 2, false, "second");
        // The header is built by hand in the 2004/08 addressing namespace, with an Address child
        // whose text the addressing handler takes as the endpoint.
        next.getSOAPHeader().addChildElement("FaultTo", "wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing")
                .addChildElement("Address", "wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing").addTextNode(SINK);

        assertNull(post(next), "nothing goes back on the channel");

        assertEquals(1, sink.size());
        assertFault(FaultCode.SequenceTerminated, id, sink.get(0));
        assertEquals(List.of("#1: first"), echo.delivered);
    }

    /**
     * The one registry holds both the client's output sequence and, after the first call, the
     * server's input sequence under the same identifier. Aborting the server copy must make the
     * second call return null and leave the client sequence BROKEN. A third call must then fail
     * with a JAXRPCException that links an IllegalStateException.
     */
    @Test
    void receivedSequenceFaultAbortsTheSequenceItNames() throws Exception {
        ISequence sequence = echo.registry.createSequence(newId(), true, echo.client, false);
        echo.call(echo.context(sequence), "first");
        ISequence atServer = echo.registry.getSequence(sequence.getID(), false, null, false);
        atServer.abort(new SequenceException("stopped by the operator", atServer));

        assertNull(echo.call(echo.context(sequence), "second"));

        assertSame(Sequence.State.BROKEN, sequence.getState());
        JAXRPCException refused = assertThrows(JAXRPCException.class, () -> echo.call(echo.context(sequence), "third"));
        assertTrue(refused.getLinkedCause() instanceof IllegalStateException);
    }

    /**
     * The request has no body child, so serve's getChildElements().next() throws
     * NoSuchElementException. The resulting fault is expected to pass through unchanged as a
     * non-WSRM fault. It still answers the last message, so the sequence ends up COMPLETE.
     */
    @Test
    void plainFaultFromTheServicePassesThrough() throws Exception {
        ISequence sequence = echo.registry.createSequence(newId(), true, echo.client, false);
        // Marking the only message as last lets the sequence complete after this one call.
        sequence.setLastMessage(true);

        // The call uses client.call directly because echo.call would always add a body element.
        SOAPMessage response = echo.client.call(ReliableEcho.SERVICE, message(null), echo.context(sequence));

        assertTrue(response.getSOAPBody().getFault().getFaultString().contains("NoSuchElementException"));
        assertFalse(WSRMSerializationHelper.isWSRMFault(response.getSOAPBody().getFault()));
        assertSame(Sequence.State.COMPLETE, sequence.getState());
    }

    private static String newId() {
        // A fresh identifier per call keeps these tests from ever colliding with sequences that
        // earlier tests left in the shared registry.
        return "urn:uuid:" + UUID.randomUUID();
    }

    private static SOAPMessage message(String text) throws Exception {
        SOAPMessage message = echo.factory.createMessage();
        // A null text leaves the body empty, for header-only messages such as AckRequested or
        // SequenceAcknowledgement.
        if (text != null) {
            message.getSOAPBody().addChildElement("echo", "e", "urn:example:echo").addTextNode(text);
        }
        return message;
    }

    private static SOAPMessage sequenced(String id, long number, boolean last, String text) throws Exception {
        SOAPMessage message = message(text);
        WSRMSerializationHelper.serializeSequence(message.getSOAPHeader(), new WSRMSequence(id, number, last, null));
        return message;
    }

    /**
     * Checked exceptions are wrapped in IllegalStateException so post can run inside the
     * supplyAsync lambda.
     */
    private static SOAPMessage post(SOAPMessage message) {
        try {
            return Transport.send(null, ReliableEcho.SERVICE, message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assertFault(FaultCode code, String id, SOAPMessage response) throws Exception {
        // A fault that is not a sequence fault reads back as null (see
        // otherFaultsAreNoSequenceFaults). Such a response therefore fails here with a
        // NullPointerException rather than an assertion message.
        WSRMSequenceException fault = WSRMSerializationHelper.deserializeSequenceFault(response.getSOAPBody().getFault());
        assertSame(code, fault.getFaultCode());
        assertEquals(id, fault.getIdentifier());
    }
}
