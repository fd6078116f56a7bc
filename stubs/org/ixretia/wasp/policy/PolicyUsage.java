/* Stand-in of the host runtime: the WS-Policy usages of an assertion. */
package org.ixretia.wasp.policy;

public enum PolicyUsage {
    REQUIRED, OPTIONAL, REJECTED, OBSERVED, IGNORED
}
