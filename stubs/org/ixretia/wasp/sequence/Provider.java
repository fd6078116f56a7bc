/* Stand-in of the host runtime: what a sequence provider offers the host's sequence registry. */
package org.ixretia.wasp.sequence;

import java.io.InputStream;
import java.io.OutputStream;

public interface Provider {

    /** A stored sequence of this provider was loaded. */
    void onLoad(Sequence sequence);

    /** The application has the message; with explicit confirmation the host says so here. */
    void onMessageConfirmation(Sequence sequence, long messageNumber);

    void storeMessageProviderData(Object data, OutputStream out);

    Object loadMessageProviderData(InputStream in);
}
