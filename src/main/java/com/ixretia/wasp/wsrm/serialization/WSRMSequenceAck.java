/*
 * Holds a SequenceAcknowledgement element: the sequence identifier and its acknowledged ranges,
 * with toString giving a one-line form.
 */
package com.ixretia.wasp.wsrm.serialization;

import org.ixretia.wasp.wsrm.WSRMAcknowledgementRange;

/**
 * WS-ReliableMessaging <code>SequenceAcknowledgement</code> element.
 * 
 */

public class WSRMSequenceAck {

    public String identifier;
    /**
     * toString reads ranges.length, so it needs a non-null array; an empty array prints "ranges:"
     * followed directly by "]".
     */
    public WSRMAcknowledgementRange[] ranges;

    public static class Range {
        public long upper;
        public long lower;

        /**
         * Takes lower first, then upper; new Range(1, 5) gives lower 1 and upper 5.
         */
        public Range(long lower, long upper) { this.upper = upper; this.lower = lower;}
    }

    /**
     * Create instance.
     * 
     * @param identifier sequence identifier
     * @param ranges sequence ranges
     */
    public WSRMSequenceAck(String identifier, WSRMAcknowledgementRange[] ranges) {
        this.identifier = identifier;
        this.ranges = ranges;
    }

    /**
     * Depict contents.
     * 
     * @return depiction
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SequenceAcknowledgement").append(" [");
        sb.append("identifier: ").append(this.identifier).append(", ");
        sb.append("ranges:");
        for (int i=0; i<ranges.length; i++) {
            sb.append(" ").append(ranges[i].toString());
        }
        sb.append("]");
        return sb.toString();
    }

}
