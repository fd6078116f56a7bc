/*
 * Holds the inactivity timeout of a WS-RM policy in milliseconds, with the usage passed on to the
 * PolicyElement base.
 */
package org.ixretia.wasp.wsrm.policy;

import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;

/**
 * WS-RM InactivityTimeout assertion, in milliseconds.
 */
public class InactivityTimeoutAssertion extends PolicyElement {

    /**
     * Not checked on construction, so zero or negative values are kept as given.
     */
    private final long milliseconds;

    public InactivityTimeoutAssertion(long milliseconds, PolicyUsage usage) {
        super(usage);
        this.milliseconds = milliseconds;
    }

    public long getInactivityTimeout() {
        return milliseconds;
    }
}
