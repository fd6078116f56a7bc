/* Stand-in of the host runtime: a handler in a chain, with the directions it takes part in. */
package org.ixretia.wasp.handler;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;

public class WaspHandlerInfo extends HandlerInfo {

    private final Handler handler;
    /** Bits: 1 input, 2 output, 4 and 8 faults. */
    private int direction;

    private WaspHandlerInfo(Handler handler, QName[] headers) {
        super(handler.getClass(), new HashMap(), headers);
        this.handler = handler;
    }

    public static WaspHandlerInfo create(Handler handler, QName[] headers) {
        return new WaspHandlerInfo(handler, headers);
    }

    public Handler getHandler() {
        return handler;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String toString() {
        return handler.getClass().getSimpleName() + "(" + direction + ")";
    }
}
