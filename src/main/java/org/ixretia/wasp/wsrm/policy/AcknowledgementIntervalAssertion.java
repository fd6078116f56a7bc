/*
 * Holds the acknowledgement interval of a WS-RM policy in milliseconds, with the usage passed on
 * to the PolicyElement base.
 */
package org.ixretia.wasp.wsrm.policy;

import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;

/**
 * WS-RM AcknowledgementInterval assertion, in milliseconds.
 */
public class AcknowledgementIntervalAssertion extends PolicyElement {

    /**
     * Not checked on construction, so zero or negative values are kept as given.
     */
    private final long milliseconds;

    public AcknowledgementIntervalAssertion(long milliseconds, PolicyUsage usage) {
        super(usage);
        this.milliseconds = milliseconds;
    }

    public long getAcknowledgementInterval() {
        return milliseconds;
    }
}
