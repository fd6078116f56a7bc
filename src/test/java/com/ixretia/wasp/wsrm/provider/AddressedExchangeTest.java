/*
 * Runs a ReliableEcho client and service with asynchronous WS-RM. Calls return at once, while
 * deliveries, responses and acknowledgements arrive later and are collected in the echo's lists.
 * The tests change the shared settings after load, so reset removes the per-test flags and empties
 * the lists before each test. await then waits for the exchange to finish, and the tests assert on
 * its result.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ReliableEcho;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.ixretia.wasp.addressing.AddressingHeaders;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.webservice.CallContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 5: a client that gives its own address as From and ReplyTo does not wait. */
class AddressedExchangeTest {

    static final Properties settings = new Properties();
    static ReliableEcho echo;

    @BeforeAll
    static void load() throws Exception {
        // Asynchronous mode is what makes echo.call return null in the tests below.
        settings.setProperty("wsrm.async", "true");
        settings.setProperty("wsrm.policy.RetransmissionInterval", "2000");
        settings.setProperty("wsrm.wait", "10000");
        echo = new ReliableEcho(settings);
        echo.load();
    }

    @AfterAll
    static void destroy() {
        echo.destroy();
    }

    @BeforeEach
    void reset() {
        settings.remove("wsrm.oneway");
        settings.remove("wsrm.replySequence");
        echo.delivered.clear();
        echo.responses.clear();
        echo.acknowledged.clear();
    }

    @Test
    void responsesAndAcknowledgementsComeSeparately() throws Exception {
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, echo.client, false);
        for (String text : new String[] {"hello", "there", "world"}) {
            // Only the third message is flagged as last, so the sequence can reach COMPLETE once
            // all three have been handled.
            sequence.setLastMessage("world".equals(text));
            // A null return shows that the call did not block for the echo response.
            assertNull(echo.call(echo.context(sequence), text), "the call does not wait");
        }

        assertTrue(echo.await());
        // The service numbers each delivery, so this list checks both that each message arrived
        // once and that they arrived in order.
        assertEquals(List.of("#1: hello", "#2: there", "#3: world"), echo.delivered);
        assertEquals(List.of("hello", "there", "world"), echo.responses);
        assertEquals(Sequence.State.COMPLETE, sequence.getState());
    }

    @Test
    void responsesTravelOnAReplySequenceToReplyTo() throws Exception {
        settings.setProperty("wsrm.replySequence", "true");

        echo.send("one", "two", "three");

        assertTrue(echo.await());
        assertEquals(List.of("#1: one", "#2: two", "#3: three"), echo.delivered);
        assertEquals(List.of("one", "two", "three"), echo.responses);
        // The reply sequence is picked as the output sequence whose processing path is /echo, the
        // service's own path.
        ISequence reply = echo.registry.getSequences().stream()
                .filter(s -> s.isOutput() && s.getProcessing() != null && "/echo".equals(s.getProcessing().getPath()))
                .findFirst().orElseThrow();
        assertEquals(3, reply.getCurrentLength());
        // Reads the sequence again from the registry by its ID and checks its state there as well.
        assertEquals(Sequence.State.COMPLETE, echo.registry.getSequence(reply.getID(), false, null, false).getState());
    }

    @Test
    void oneWayAcknowledgementReachesTheApplication() throws Exception {
        settings.setProperty("wsrm.oneway", "true");
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, echo.client, false);
        // Marking the single message as last lets the one-way exchange finish after that one
        // message.
        sequence.setLastMessage(true);
        CallContext context = echo.context(sequence);

        echo.call(context, "ping");

        assertTrue(echo.await());
        // The MessageID that the addressing layer put on the outgoing message is the value the
        // application must be told was acknowledged.
        String messageId = ((AddressingHeaders) context.getContextData().get("addressing.output")).messageID;
        assertEquals(List.of(messageId), echo.acknowledged);
        assertEquals(List.of("#1: ping"), echo.delivered);
    }
}
