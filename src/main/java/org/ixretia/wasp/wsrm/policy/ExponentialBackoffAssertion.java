package org.ixretia.wasp.wsrm.policy;

import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;

/**
 * WS-RM ExponentialBackoff assertion; it carries no value.
 */
public class ExponentialBackoffAssertion extends PolicyElement {

    public ExponentialBackoffAssertion(PolicyUsage usage) {
        super(usage);
    }
}
