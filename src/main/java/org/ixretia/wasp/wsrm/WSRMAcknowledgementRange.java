package org.ixretia.wasp.wsrm;

/**
 * One AcknowledgementRange: the message numbers from lower to upper, both included.
 */
public class WSRMAcknowledgementRange {

    private final long lower;
    private final long upper;

    public WSRMAcknowledgementRange(long lower, long upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public long getLower() {
        return lower;
    }

    public long getUpper() {
        return upper;
    }

    public String toString() {
        return "[" + lower + "-" + upper + "]";
    }
}
