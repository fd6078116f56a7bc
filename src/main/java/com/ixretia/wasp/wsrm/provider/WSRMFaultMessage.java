package com.ixretia.wasp.wsrm.provider;

import com.ixretia.wasp.wsrm.WSRMPolicy;

import java.rmi.RemoteException;

import javax.xml.soap.SOAPMessage;

import org.ixretia.logging.Category;
import org.ixretia.wasp.rpc.handler.Bookmark;

/**
 * Class to wrap <code>SOAPMessage</code> object with related
 * <code>Bookmark</code> instance. This object is placed to send
 * queue by service endpoint whenever fault need to be send to
 * remote peer.
 *
 */
public class WSRMFaultMessage implements IWSRMMessage {
    private final Category dbg = Category
        .getCategory("com.ixretia.wasp.wsrm.provider.WSRMFaultMessage");
    private Bookmark bookmark;
    private SOAPMessage faultMessage;

    public WSRMFaultMessage(Bookmark bookmark, SOAPMessage faultMessage) {
        this.bookmark = bookmark;
        this.faultMessage = faultMessage;
    }

    public void doItsJob() {
        // Only the fault message is set on the invocation state.
        Bookmark.InvocationState invocationState = new Bookmark.InvocationState(null, null, faultMessage);
        try {
            bookmark.handleOutput(invocationState);
        } catch (RemoteException e) {
            // A delivery failure is only logged; the fault is not rethrown or sent again.
            dbg.error("Can't deliver fault" + e);
        }
    }

    public long getMessageNumber() {
        dbg.warn("getMessageNumber() should never be called on WSRMFaultMessage");
        // -1 is returned because a fault has no sequence message number.
        return -1;
    }

    public IWaitHandle getResponseWaitHandle() {
        return null;
    }

    public int compareTo(Object o) {
        // Every fault message compares equal to any other object.
        return 0;
    }

    public void onStore() {
    }

    public WSRMPolicy getPolicy() {
        return null;
    }
}
