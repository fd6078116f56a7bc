package com.ixretia.wasp.wsrm.serialization;

import org.idoox.util.WrappedException;

/**
 * WS-ReliableMessaging serialization and deserialization exception.
 * 
 */

public class WSRMSerializationException extends WrappedException {
    /**
     * Set only by the constructors. It may be null if the caller passed null, and getIdentifier
     * then returns null.
     */
    private String seqID;

    /**
     * Constructs exception with a detail message.
     * 
     * @param message detail message of the exception
     * @param seqID identifier of the sequence
     */

    public WSRMSerializationException(String message, String seqID) {
        super(message);
        this.seqID = seqID;
    }

    /**
     * Constructs exception with a detail message and another exception causing this exception.
     * 
     * @param message detail message of the exception
     * @param reason another exception causing this exception
     * @param seqID identifier of the sequence
     */

    public WSRMSerializationException(String message, Throwable reason, String seqID) {
        super(message, reason);
        this.seqID = seqID;
    }

    /**
     * Obtains sequence identifier of corresponding sequence in which serialization exception was origin.
     * 
     * @return object identifying sequence in which exception was thrown.
     */
    public String getIdentifier(){
        return seqID;
    }
}
