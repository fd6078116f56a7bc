/* Stand-in of the host runtime: makes message contexts outside a running chain. */
package com.ixretia.wasp.rpc.handler;

import java.util.HashMap;

import javax.xml.rpc.handler.soap.SOAPMessageContext;

import org.ixretia.wasp.rpc.handler.soap.WaspSOAPMessageContext;

public class SOAPMessageContextFactory {

    public static SOAPMessageContext newInstance() {
        return new WaspSOAPMessageContext(null, null, null, new HashMap(), null);
    }
}
