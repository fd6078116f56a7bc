/* Stand-in of the host runtime: the named handler chains. */
package org.ixretia.wasp.handler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerRepository {

    private final Map<String, HandlerChainRepresentation> chains = new ConcurrentHashMap<>();

    public HandlerChainRepresentation getHandlerChain(String name) {
        return chains.computeIfAbsent(name, n -> new HandlerChainRepresentation());
    }

    public static class HandlerChainRepresentation {

        private final List<WaspHandlerInfo> handlers = new CopyOnWriteArrayList<>();

        public int getHandlersCount() {
            return handlers.size();
        }

        public WaspHandlerInfo getHandler(int index) {
            return handlers.get(index);
        }

        public void registerHandler(WaspHandlerInfo info) {
            registerHandler(info, handlers.size());
        }

        /** Initialises the handler and puts it at the index. */
        public void registerHandler(WaspHandlerInfo info, int index) {
            info.getHandler().init(info);
            handlers.add(index, info);
        }

        public String toString() {
            return handlers.toString();
        }
    }
}
