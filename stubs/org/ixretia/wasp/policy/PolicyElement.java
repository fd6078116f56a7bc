/* Stand-in of the host runtime: a policy assertion with its usage. */
package org.ixretia.wasp.policy;

import java.io.Serializable;

public abstract class PolicyElement implements Serializable {

    private final PolicyUsage usage;

    protected PolicyElement(PolicyUsage usage) {
        this.usage = usage;
    }

    public PolicyUsage getUsage() {
        return usage;
    }

    /** @return whether this assertion is the one the template asks for: by default, the same class */
    public boolean matches(PolicyElement template) {
        return template.getClass() == getClass();
    }
}
