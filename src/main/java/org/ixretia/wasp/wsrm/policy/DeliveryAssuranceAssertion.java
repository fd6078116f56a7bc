/*
 * Wraps one DeliveryAssurance value as a policy element and narrows the base class's matching, so
 * that two assertions match only when their assurances are also equal.
 */
package org.ixretia.wasp.wsrm.policy;

import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;

/**
 * WS-RM DeliveryAssurance assertion; it matches another one only with the same assurance.
 */
public class DeliveryAssuranceAssertion extends PolicyElement {

    private final DeliveryAssurance value;

    public DeliveryAssuranceAssertion(DeliveryAssurance value, PolicyUsage usage) {
        super(usage);
        this.value = value;
    }

    public DeliveryAssurance getValue() {
        return value;
    }

    public boolean matches(PolicyElement template) {
        // The cast runs only after super.matches has returned true, because && short-circuits, and
        // enum values are compared by identity.
        return super.matches(template) && ((DeliveryAssuranceAssertion) template).value == value;
    }
}
