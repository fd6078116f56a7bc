package com.ixretia.wasp.wsrm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.idoox.util.ThreadPool;

import example.ReliableEcho;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.idoox.wasp.Context;
import org.ixretia.wasp.handler.HandlerRepository;
import org.junit.jupiter.api.Test;

/** Job 1: the host loads, starts and stops the module. */
class ModuleTest {

    static final String RM = "http://schemas.xmlsoap.org/ws/2003/03/rm";

    @Test
    void loadInitAndDestroy() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("maxTransmitingThreads", "2");
        settings.setProperty("maxDispatchingThreads", "3");
        ReliableEcho echo = new ReliableEcho(settings);

        echo.load();

        assertSame(echo.module, Context.getInstance(WSRMProvider.class.getName()));
        HandlerRepository handlers = (HandlerRepository) Context.getInstance("wasp.core.jaxrpc_handler_repository");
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

    private static int maximumThreads(WSRMProviderImpl module, String sender) throws Exception {
        Field senderField = WSRMProviderImpl.class.getDeclaredField(sender);
        senderField.setAccessible(true);
        Field executor = ThreadPool.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return ((ThreadPoolExecutor) executor.get(senderField.get(module))).getMaximumPoolSize();
    }
}
