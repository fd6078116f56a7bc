package com.ixretia.wasp.wsrm.serialization;

/**
 * WS-ReliableMessaging <code>AckRequested</code> element.
 * 
 */

public class WSRMAckRequested {

    /**
     * Holds only the sequence identifier; the field is public and can be changed after
     * construction.
     */
    public String identifier;

    /**
     * Create instance.
     * 
     * @param identifier sequence identifier
     */
    public WSRMAckRequested(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Depict contents.
     * 
     * @return depiction
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("AckRequested").append(" [");
        sb.append("identifier: ").append(this.identifier);
        sb.append("]");
        return sb.toString();
    }
}
