/* Stand-in of the host runtime: the host's initial references, looked up by name. */
package org.idoox.wasp;

import com.idoox.wasp.InitialReferencesRegistrar;

public class Context {

    /**
     * @return what was registered under the name
     * @throws InstanceNotFoundException when nothing was
     */
    public static Object getInstance(String name) {
        Object instance = InitialReferencesRegistrar.REFERENCES.get(name);
        if (instance == null) {
            throw new InstanceNotFoundException(name);
        }
        return instance;
    }
}
