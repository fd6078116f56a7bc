/* Stand-in of the host runtime: a policy that can't be applied. */
package org.ixretia.wasp.policy;

public class PolicyException extends Exception {

    public PolicyException(String message) {
        super(message);
    }
}
