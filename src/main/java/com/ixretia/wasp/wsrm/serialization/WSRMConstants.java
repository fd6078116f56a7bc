/*
 * Local names of WS-ReliableMessaging XML elements read and written during serialization, such as
 * Sequence with Identifier and MessageNumber, and SequenceAcknowledgement with its range Upper and
 * Lower bounds.
 */
package com.ixretia.wasp.wsrm.serialization;

/**
 * Constants used by WS-ReliableMessaging serialization and deserialization.
 * 
 */

public class WSRMConstants extends org.ixretia.wasp.wsrm.WSRMConstants {

    /**
     * These fields are public static but not final, so any code can reassign them.
     */
    public static String LN_SEQUENCE          = "Sequence";
    public static String LN_IDENTIFIER        = "Identifier";
    public static String LN_MESSAGE_NUMBER    = "MessageNumber";
    public static String LN_LAST_MESSAGE      = "LastMessage";
    public static String LN_EXPIRES           = "Expires";
    public static String LN_SEQUENCE_ACK      = "SequenceAcknowledgement";
    public static String LN_ACK_RANGE         = "AcknowledgementRange";
    public static String LN_ACK_RANGE_UPPER   = "Upper";
    public static String LN_ACK_RANGE_LOWER   = "Lower";
    public static String LN_ACK_REQUESTED     = "AckRequested";
    public static String LN_SEQUENCE_FAULT    = "SequenceFault";
    public static String LN_FAULT_CODE        = "FaultCode";
}
