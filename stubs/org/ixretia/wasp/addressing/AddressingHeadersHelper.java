/* Stand-in of the host runtime: where replies and faults go, after WS-Addressing. */
package org.ixretia.wasp.addressing;

public class AddressingHeadersHelper {

    /** @return ReplyTo, else From; null when that is missing or anonymous */
    public static String getReplyAddress(AddressingHeaders headers) {
        return address(headers.replyTo != null ? headers.replyTo : headers.from);
    }

    /** @return FaultTo, else ReplyTo, else From; null when that is missing or anonymous */
    public static String getFaultAddress(AddressingHeaders headers) {
        return headers.faultTo != null ? address(headers.faultTo) : getReplyAddress(headers);
    }

    private static String address(EndpointReference reference) {
        return reference == null || reference.isAnonymous() ? null : reference.getAddress();
    }
}
