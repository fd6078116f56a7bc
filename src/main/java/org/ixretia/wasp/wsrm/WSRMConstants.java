package org.ixretia.wasp.wsrm;

/**
 * Base of the WS-ReliableMessaging constants; the serialization package adds the element names.
 */
public class WSRMConstants {
}
