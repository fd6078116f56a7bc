/* Stand-in of the host runtime: registers the initial references that Context hands out. */
package com.idoox.wasp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InitialReferencesRegistrar {

    public static final Map<String, Object> REFERENCES = new ConcurrentHashMap<>();

    public static void addInitialReference(String name, Object instance) {
        REFERENCES.put(name, instance);
    }
}
