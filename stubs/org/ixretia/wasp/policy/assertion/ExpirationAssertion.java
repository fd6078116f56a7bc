/* Stand-in of the host runtime: the policy's Expires assertion. */
package org.ixretia.wasp.policy.assertion;

import java.util.Date;

import org.ixretia.wasp.policy.PolicyElement;
import org.ixretia.wasp.policy.PolicyUsage;

public class ExpirationAssertion extends PolicyElement {

    private final Date expires;

    public ExpirationAssertion(Date expires, PolicyUsage usage) {
        super(usage);
        this.expires = expires;
    }

    public Date getExpires() {
        return expires;
    }
}
