package com.ixretia.wasp.wsrm.serialization;

import java.util.Date;

/**
 * WS-ReliableMessaging Sequence element.
 * 
 */

public class WSRMSequence {

    public String identifier;
    /**
     * Both constructors overwrite this, so the default of 1 is never seen.
     */
    public long messageNumber = 1;
    /**
     * With the two-argument constructor lastMessage stays false and expires stays null; toString
     * then prints null for expires.
     */
    public boolean lastMessage = false;
    public Date expires;

    /**
     * Create instance.
     * 
     * @param identifier sequence identifier
     * @param messageNumber message number
     */
    public WSRMSequence(String identifier, long messageNumber) {
        this.identifier = identifier;
        this.messageNumber = messageNumber;
    }

    /**
     * Create instance.
     * 
     * @param identifier sequence identifier
     * @param messageNumber message number
     * @param lastMessage last message flag
     * @param expires expiration date
     */
    public WSRMSequence(String identifier, long messageNumber, boolean lastMessage, Date expires) {
        this.identifier = identifier;
        this.messageNumber = messageNumber;
        this.lastMessage = lastMessage;
        this.expires = expires;
    }

    /**
     * Depict contents.
     * 
     * @return depiction
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Sequence").append(" [");
        sb.append("identifier: ").append(this.identifier).append(", ");
        sb.append("msgNumber: ").append(this.messageNumber).append(", ");
        sb.append("lastMessage: ").append(this.lastMessage).append(", ");
        sb.append("expires: ").append(this.expires);
        sb.append("]");
        return sb.toString();
    }
}
