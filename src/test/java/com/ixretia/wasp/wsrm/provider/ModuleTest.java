/*
 * Checks that loading a ReliableEcho registers the WS-RM module, its client and server handler
 * chains, its sequence provider, and two thread pools sized from the settings, and that destroy
 * removes the provider again. The second test runs a WSRMMessageSender on its own, fed by one
 * queue whose job throws, to make sure destroy still returns after that failure.
 */
package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.idoox.util.ThreadPool;

import example.ReliableEcho;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.idoox.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.rpc.handler.Bookmark;
import org.junit.jupiter.api.Test;

/** Job 1: the host loads, starts and stops the module. */
class ModuleTest {

    /**
     * Namespace URI under which the sequence provider is registered; RecoveryTest uses this
     * constant too.
     */
    static final String RM = "http://schemas.xmlsoap.org/ws/2003/03/rm";

    @Test
    void loadInitAndDestroy() throws Exception {
        Properties settings = new Properties();
        // Distinct sizes, 2 and 3, make it visible if the two pools were mixed up.
        settings.setProperty("maxTransmitingThreads", "2");
        settings.setProperty("maxDispatchingThreads", "3");
        ReliableEcho echo = new ReliableEcho(settings);

        echo.load();

        assertSame(echo.module, Context.getInstance(WSRMProvider.class.getName()));
        HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
        // The client chain is the server chain in reverse order; the strings are compared whole,
        // so any change to the handler setup breaks them.
        assertEquals("[WSRMHandler(2), WSRMHandler(1), WSRMHandler(12), WSAddressingHandler(15)]",
                handlers.getHandlerChain("DefaultClientHandlers").toString());
        assertEquals("[WSAddressingHandler(15), WSRMHandler(12), WSRMHandler(2), WSRMHandler(1)]",
                handlers.getHandlerChain("DefaultServerHandlers").toString());
        assertTrue(echo.registry.getProvider(RM) instanceof WSRMSequenceProvider);
        assertEquals(2, maximumThreads(echo.module, "messageTransmiter"));
        assertEquals(3, maximumThreads(echo.module, "messageDispatcher"));

        echo.destroy();

        assertNull(echo.registry.getProvider(RM));
    }

    @Test
    void destroyReturnsAfterAJobThatFailed() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // Throwing from handleOutput makes the queued job fail while it is being sent, and the
        // latch shows that it has run.
        Bookmark failing = new Bookmark(null, -1, null, null) {
            public InvocationState handleOutput(InvocationState state) {
                ran.countDown();
                throw new IllegalStateException("the host lost its channel");
            }
        };
        WSRMSequenceQueue queue = new WSRMSequenceQueue("faults");
        WSRMMessageProducers producers = new WSRMMessageProducers();
        producers.add(queue);
        // Only the one queue feeds the round-robin scheduler, so the failing job is the only work
        // this sender gets.
        WSRMMessageSender sender = new WSRMMessageSender("test sender", 0, 1, new WSRMRoundRobinMessageScheduler(producers));
        queue.enqueue(new WSRMFaultMessage(failing, null));
        sender.start();

        // Waits for the job to run first, so destroy is tested after the failure and not before
        // it.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The preemptive timeout runs destroy on another thread and fails the test if it takes
        // longer than 5 seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), sender::destroy);
    }

    /**
     * Reads the private sender field by name and then the executor inside ThreadPool by
     * reflection, so renaming either field breaks this helper.
     */
    private static int maximumThreads(WSRMProviderImpl module, String sender) throws Exception {
        Field senderField = WSRMProviderImpl.class.getDeclaredField(sender);
        senderField.setAccessible(true);
        Field executor = ThreadPool.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return ((ThreadPoolExecutor) executor.get(senderField.get(module))).getMaximumPoolSize();
    }
}
