/* Stand-in of the host runtime: the policy in force for a message, a list of assertions. */
package org.ixretia.wasp.policy;

import java.io.Serializable;
import java.util.List;

public class EffectivePolicy implements Serializable {

    private final List<PolicyElement> assertions;

    public EffectivePolicy(List<PolicyElement> assertions) {
        this.assertions = assertions;
    }

    /** @return the policy's own assertion that matches the template, or null */
    public PolicyElement setSatisfied(PolicyElement template) {
        for (PolicyElement assertion : assertions) {
            if (assertion.matches(template)) {
                return assertion;
            }
        }
        return null;
    }
}
