/* Stand-in of the host runtime: a WS-Addressing endpoint reference, its address only. */
package org.ixretia.wasp.addressing;

import java.io.Serializable;

public class EndpointReference implements Serializable {

    public static final String ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    private final String address;

    public EndpointReference(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean isAnonymous() {
        return address == null || ANONYMOUS.equals(address);
    }
}
