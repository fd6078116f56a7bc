/* Stand-in of the host runtime: no initial reference under the name asked for. */
package org.idoox.wasp;

public class InstanceNotFoundException extends RuntimeException {

    public InstanceNotFoundException(String name) {
        super("No instance registered as " + name);
    }
}
