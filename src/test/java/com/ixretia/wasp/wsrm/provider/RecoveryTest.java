/*
 * Starts ReliableEcho instances on a temporary store directory. It checks that what the module
 * saves is read back correctly and handled after a new instance starts on the same directory:
 * source messages with their policy, the last flag of destination messages, and unacknowledged or
 * undelivered messages. start is the shared setup; the loss pattern and retransmission interval
 * change from test to test.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.wsrm.WSRMPolicy;

import example.ReliableEcho;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.xml.soap.SOAPMessage;

import org.ixretia.wasp.rpc.handler.Bookmark;
import org.ixretia.wasp.sequence.ISequence;
import org.ixretia.wasp.sequence.Sequence;
import org.ixretia.wasp.soap.WaspSOAPMessage;
import org.ixretia.wasp.webservice.CallContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: messages stored with their sequences come back after a restart. */
class RecoveryTest {

    static ReliableEcho start(Path store, String losses, String retransmission) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("wsrm.store", store.toString());
        settings.setProperty("wsrm.async", "true");
        settings.setProperty("wsrm.wait", "10000");
        // Passed in as a string by each test; the value 700 is checked later in the stored policy.
        settings.setProperty("wsrm.policy.RetransmissionInterval", retransmission);
        // one transmitting thread: messages go out in order, so transmission 1 is message 1
        settings.setProperty("maxTransmitingThreads", "1");
        if (losses != null) {
            // Set only when given, so an instance started without losses sends everything.
            settings.setProperty("wsrm.drop", losses);
        }
        ReliableEcho echo = new ReliableEcho(settings);
        echo.load();
        return echo;
    }

    @Test
    void storedSourceMessageKeepsItsMessageAndPolicy(@TempDir Path store) throws Exception {
        // Every transmission is dropped, so the message stays undelivered and its record can be
        // read below.
        ReliableEcho echo = start(store, "all", "700");
        ISequence sequence = echo.send("kept");
        WSRMSourceMessage.SourceMessageData data = (WSRMSourceMessage.SourceMessageData)
                ((ISequence.MessageRecord) sequence.getUndeliveredMessageRecords().next()).getProviderData();
        WSRMSequenceProvider provider = (WSRMSequenceProvider) echo.registry.getProvider(ModuleTest.RM);

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Writes the provider data to a byte array and reads it back, without going through the
        // store directory.
        provider.storeMessageProviderData(data, stored);
        WSRMSourceMessage.SourceMessageData read = (WSRMSourceMessage.SourceMessageData)
                provider.loadMessageProviderData(new ByteArrayInputStream(stored.toByteArray()));
        // Destroyed before asserting, so a failing assertion does not leave the echo running.
        echo.destroy();

        // The messages are compared as serialized text.
        assertEquals(text(data.message), text(read.message));
        assertEquals(700, read.policy.retransmissionInterval);
        assertEquals(data.policy.expires, read.policy.expires);
    }

    @Test
    void storedLastDestinationMessageStaysLast(@TempDir Path store) throws Exception {
        ReliableEcho echo = start(store, null, "700");
        ISequence sequence = echo.registry.createSequence("urn:uuid:" + UUID.randomUUID(), false, echo.client, false);
        // A minimal bookmark around a fresh CallContext, enough to build a destination message.
        Bookmark bookmark = new Bookmark(echo.client, -1, null, new Bookmark.CurrentState(new CallContext(), null, echo.client));
        // The destination message under test, flagged as last; the stored provider data must keep
        // that flag.
        WSRMDestinationMessage last = new WSRMDestinationMessage((WaspSOAPMessage) echo.factory.createMessage(),
                bookmark, sequence, null, true, 1, true, false, new WSRMPolicy());
        WSRMSequenceProvider provider = (WSRMSequenceProvider) echo.registry.getProvider(ModuleTest.RM);

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        provider.storeMessageProviderData(last.getMessageRecord().getProviderData(), stored);
        ISequence.MessageRecord record = sequence.createMessageRecord();
        // Attaches the loaded data to a new record, so the message below is rebuilt only from what
        // was stored.
        record.setProviderData(provider.loadMessageProviderData(new ByteArrayInputStream(stored.toByteArray())));
        echo.destroy();

        // A message rebuilt from the record alone must still report isLast.
        assertTrue(new WSRMDestinationMessage(record, null, echo.client).isLast());
    }

    @Test
    void unacknowledgedMessageIsSentAgainAfterARestart(@TempDir Path store) throws Exception {
        // With every transmission dropped and the instance destroyed, the message is left
        // unacknowledged in the store.
        ReliableEcho before = start(store, "all", "500");
        ISequence sequence = before.send("again");
        before.destroy();

        // The new instance on the same store has no losses, so the stored message goes out again
        // and the exchange completes.
        ReliableEcho after = start(store, null, "500");

        assertTrue(after.await());
        assertEquals(List.of("#1: again"), after.delivered);
        assertEquals(List.of("again"), after.responses);
        assertEquals(Sequence.State.COMPLETE, after.registry.getSequence(sequence.getID(), true, null, false).getState());
        after.destroy();
    }

    @Test
    void undeliveredMessageIsDeliveredAfterARestart(@TempDir Path store) throws Exception {
        // Drops only transmission 1 and uses a 60 second interval, so the first message is not
        // resent before the restart while the second one gets through.
        ReliableEcho before = start(store, "1", "60000");
        ISequence sequence = before.send("first", "second");
        // The client records the second message as DELIVERED, yet the service holds it back until
        // the first has arrived.
        waitFor(() -> sequence.getMessageState(2) == Sequence.MessageState.DELIVERED);
        before.destroy();
        assertEquals(List.of(), before.delivered, "the second waits for the first");

        // After the restart, the first message is resent with a 500 ms interval, and both messages
        // are then delivered in order.
        ReliableEcho after = start(store, null, "500");

        assertTrue(after.await());
        assertEquals(List.of("#1: first", "#2: second"), after.delivered);
        after.destroy();
    }

    /**
     * Polls every 20 ms for at most 10 seconds and returns quietly on timeout, leaving the
     * following assertions to report the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Writes a clone of the message as UTF-8 text, so the message passed in is not written to.
     */
    private static String text(SOAPMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((SOAPMessage) ((org.ixretia.wasp.soap.WaspSOAPMessage) message).clone()).writeTo(out);
        return out.toString("UTF-8");
    }
}
