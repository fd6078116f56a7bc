/*
 * Runs a ReliableEcho in which send waits for the responses. It checks delivery order,
 * acknowledgement of a one-way message, recovery from a lost transmission, and responses carried
 * on a reply sequence. The echo and its settings are shared by all tests, so reset strips the
 * per-test flags and clears the collected deliveries and responses before each test.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ReliableEcho;

import java.util.List;
import java.util.Properties;

import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.webservice.Transport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 4 and reply sequences: an anonymous client that waits for its responses. */
class AnonymousExchangeTest {

    static final Properties settings = new Properties();
    static ReliableEcho echo;

    @BeforeAll
    static void load() throws Exception {
        // A 4000 ms interval makes a resend measurable, because the loss test asserts that at
        // least that much time has passed.
        settings.setProperty("wsrm.policy.RetransmissionInterval", "4000");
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
    }

    @Test
    void requestsAreDeliveredOnceInOrderAndAnswered() throws Exception {
        // The returned sequence is the client's, and its ID is used below to look up the service's
        // copy.
        ISequence sequence = echo.send("hello", "there", "world");

        assertTrue(echo.await());
        assertEquals(List.of("#1: hello", "#2: there", "#3: world"), echo.delivered);
        assertEquals(List.of("hello", "there", "world"), echo.responses);
        assertEquals(Sequence.State.COMPLETE, sequence.getState());
        // Both ends must reach COMPLETE: the client's sequence and the one the registry holds
        // under the same ID.
        assertEquals(Sequence.State.COMPLETE, echo.registry.getSequence(sequence.getID(), false, null, false).getState());
    }

    @Test
    void oneWayMessageIsAcknowledged() throws Exception {
        settings.setProperty("wsrm.oneway", "true");

        ISequence sequence = echo.send("ping");

        assertTrue(echo.await());
        assertEquals(List.of("#1: ping"), echo.delivered);
        // Message 1 must be recorded as DELIVERED on the client side of the sequence.
        assertEquals(Sequence.MessageState.DELIVERED, sequence.getMessageState(1));
    }

    @Test
    void lostTransmissionIsResentAndDeliveredOnce() throws Exception {
        // The loss pattern "1" drops the first transmission, so the message gets through only when
        // it is resent.
        Transport.setLosses("1");
        long start = System.currentTimeMillis();

        echo.send("again");

        // Measured before await, so the elapsed time covers the blocking send, which must span at
        // least one retransmission interval.
        assertTrue(System.currentTimeMillis() - start >= 4000, "resent after the retransmission interval");
        assertTrue(echo.await());
        assertEquals(List.of("#1: again"), echo.delivered);
        assertEquals(List.of("again"), echo.responses);
    }

    @Test
    void responsesTravelOnAReplySequence() throws Exception {
        settings.setProperty("wsrm.replySequence", "true");

        ISequence sequence = echo.send("one", "two");

        assertTrue(echo.await());
        assertEquals(List.of("#1: one", "#2: two"), echo.delivered);
        assertEquals(List.of("one", "two"), echo.responses);
        ISequence reply = echo.registry.getSequences().stream()
                .filter(s -> s.isOutput() && s.getProcessing() != null && "/echo".equals(s.getProcessing().getPath()))
                .findFirst().orElseThrow();
        // Two requests mean two responses, so the reply sequence must hold exactly two messages.
        assertEquals(2, reply.getCurrentLength());
        assertEquals(Sequence.State.COMPLETE, reply.getState());
        assertEquals(Sequence.State.COMPLETE, echo.registry.getSequence(reply.getID(), false, null, false).getState());
        assertEquals(Sequence.State.COMPLETE, sequence.getState());
    }
}
