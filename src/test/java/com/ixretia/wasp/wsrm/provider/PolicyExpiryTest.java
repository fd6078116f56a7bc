/*
 * Runs one ReliableEcho with default settings and sets the effective policy in each test, either
 * globally through Wasp.setPolicy or per call through the context. It checks that the inactivity
 * timeout, retransmission interval, expiration, delivery assurance and refused usages shape the
 * exchange. Some tests build raw SOAP messages with a hand-written Sequence header and pass them
 * to Transport.send, which skips the client, so the service's own reaction is what gets checked.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.wsrm.serialization.WSRMSequence;
import com.ixretia.wasp.wsrm.serialization.WSRMSerializationHelper;

import example.ReliableEcho;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.JAXRPCException;
import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.policy.EffectivePolicy;
import org.ixretia.wasp.policy.PolicyException;
import org.ixretia.wasp.policy.PolicyUsage;
import org.ixretia.wasp.policy.assertion.ExpirationAssertion;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.webservice.CallContext;
import org.ixretia.wasp.webservice.Transport;
import org.ixretia.wasp.wsrm.WSRMSequenceException;
import org.ixretia.wasp.wsrm.policy.DeliveryAssurance;
import org.ixretia.wasp.wsrm.policy.DeliveryAssuranceAssertion;
import org.ixretia.wasp.wsrm.policy.InactivityTimeoutAssertion;
import org.ixretia.wasp.wsrm.policy.RetransmissionIntervalAssertion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: the effective policy in the exchange, and inactivity expiry. */
class PolicyExpiryTest {

    static ReliableEcho echo;

    @BeforeAll
    static void load() throws Exception {
        echo = new ReliableEcho(new Properties());
        echo.load();
    }

    @AfterAll
    static void destroy() {
        echo.destroy();
    }

    @Test
    void idleSequenceExpiresOnBothSidesAndLaterMessagesAreRefused() throws Exception {
        // 700 ms of inactivity is short enough for both ends to expire well within the 5 second
        // polling loop below.
        Wasp.setPolicy(new EffectivePolicy(List.of(new InactivityTimeoutAssertion(700, PolicyUsage.OBSERVED))));
        // Producer counts taken before the sequence exists; after expiry they must be back at
        // these values.
        int transmitting = echo.module.transmitProducers.getCount();
        int delivering = echo.module.deliveryProducers.getCount();
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, echo.client, false);
        echo.call(echo.context(sequence), "first");
        // The service's copy of the same sequence, looked up by ID, which must expire on its own.
        ISequence atServer = echo.registry.getSequence(sequence.getID(), false, null, false);

        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms until both ends are BROKEN or 5 seconds have passed; the assertions
        // after the loop report any failure.
        while ((sequence.getState() != Sequence.State.BROKEN || atServer.getState() != Sequence.State.BROKEN)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        assertTrue(sequence.isExpired() && atServer.isExpired());
        assertSame(Sequence.State.BROKEN, sequence.getState());
        assertSame(Sequence.State.BROKEN, atServer.getState());
        assertEquals(transmitting, echo.module.transmitProducers.getCount(), "the expired sequences' queues are gone");
        assertEquals(delivering, echo.module.deliveryProducers.getCount());
        // The client itself refuses a new call on the expired sequence.
        assertThrows(JAXRPCException.class, () -> echo.call(echo.context(sequence), "second"));
        SOAPMessage late = echo.factory.createMessage();
        late.getSOAPBody().addChildElement("echo", "e", "urn:example:echo").addTextNode("late");
        // The Sequence header naming the expired sequence is written by hand, so the message
        // reaches the service without the client refusing it first.
        WSRMSerializationHelper.serializeSequence(late.getSOAPHeader(), new WSRMSequence(sequence.getID(), 2, false, null));
        SOAPMessage fault = Transport.send(null, ReliableEcho.SERVICE, late);
        // The service answers with a SOAP fault carrying SequenceTerminated, and assertSame works
        // because fromValue returns the shared constants.
        assertSame(WSRMSequenceException.FaultCode.SequenceTerminated, WSRMSerializationHelper
                .deserializeSequenceFault(fault.getSOAPBody().getFault()).getFaultCode());
    }

    @Test
    void retransmissionIntervalAndExpiresAreUsed() throws Exception {
        // Any fixed instant works here, because the test only compares it with what comes back.
        Date expires = new Date(1924992000000L);
        Wasp.setPolicy(new EffectivePolicy(List.of(new RetransmissionIntervalAssertion(1500, PolicyUsage.OBSERVED),
                new ExpirationAssertion(expires, PolicyUsage.OBSERVED))));
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, echo.client, false);
        sequence.setLastMessage(true);
        CallContext context = echo.context(sequence);
        // Drops the first transmission, so the call has to wait for a resend.
        Transport.setLosses("1");
        long start = System.currentTimeMillis();

        // The call runs on another thread because it blocks until the response arrives, while this
        // thread inspects the message waiting for acknowledgement; checked exceptions are wrapped
        // because a Supplier cannot throw them.
        CompletableFuture<SOAPMessage> call = CompletableFuture.supplyAsync(() -> {
            try {
                return echo.call(context, "late");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Busy-waits until the client holds the message as undelivered.
        while (!sequence.getUndeliveredMessageRecords().hasNext()) {
            Thread.sleep(10);
        }
        ISequence.MessageRecord record = (ISequence.MessageRecord) sequence.getUndeliveredMessageRecords().next();
        // Works on a clone, so reading its header leaves the stored message as it is.
        SOAPMessage sent = (SOAPMessage) ((WSRMSourceMessage.SourceMessageData) record.getProviderData()).message.clone();
        // The Expires value from the policy must appear in the outgoing Sequence header.
        assertEquals(expires, WSRMSerializationHelper.deserializeSequence(sent.getSOAPHeader()).expires);

        // Fails if the resend does not bring back the response within 10 seconds.
        call.get(10, TimeUnit.SECONDS);
        // At least 1500 ms must pass, which shows that the resend used the policy's interval.
        assertTrue(System.currentTimeMillis() - start >= 1500, "resent after the policy's interval");
        assertEquals(expires, sequence.getExpires());
        // Both the client's and the service's sequences must record the expiry taken from the
        // policy.
        assertEquals(expires, echo.registry.getSequence(sequence.getID(), false, null, false).getExpires());
    }

    @Test
    void atMostOnceDropsADuplicate() throws Exception {
        Wasp.setPolicy(new EffectivePolicy(List.of(new DeliveryAssuranceAssertion(DeliveryAssurance.AtMostOnce, PolicyUsage.OBSERVED))));
        SOAPMessage message = echo.factory.createMessage();
        message.getSOAPBody().addChildElement("echo", "e", "urn:example:echo").addTextNode("at most once");
        // The same message, with the same Sequence header, is sent twice below, so the second send
        // is an exact duplicate.
        WSRMSerializationHelper.serializeSequence(message.getSOAPHeader(), new WSRMSequence("urn:uuid:" + UUID.randomUUID(), 1, false, null));

        Transport.send(null, ReliableEcho.SERVICE, message);
        Transport.send(null, ReliableEcho.SERVICE, message);

        // Filtered on the text because other tests on the same echo may have added deliveries to
        // the shared list; the duplicate must not add a second entry.
        assertEquals(List.of("#1: at most once"), echo.delivered.stream().filter(d -> d.endsWith("at most once")).toList());
    }

    @Test
    void assertionWithAnotherUsageIsRefused() throws Exception {
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), true, echo.client, false);
        CallContext context = echo.context(sequence);
        // A per-call policy is put under the context key policy.output, and its REQUIRED usage
        // must make the call fail.
        context.getContextData().put("policy.output",
                new EffectivePolicy(List.of(new RetransmissionIntervalAssertion(100, PolicyUsage.REQUIRED))));

        JAXRPCException refused = assertThrows(JAXRPCException.class, () -> echo.call(context, "refused"));

        // The PolicyException must reach the caller as the linked cause of the JAXRPCException.
        assertTrue(refused.getLinkedCause() instanceof PolicyException);
    }
}
