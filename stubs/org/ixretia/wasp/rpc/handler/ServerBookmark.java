/* Stand-in of the host runtime: the server side's bookmark hooks. */
package org.ixretia.wasp.rpc.handler;

public class ServerBookmark {

    /** Put into the call context by a provider that confirms an asynchronous callback's message itself. */
    public interface MessageConfirmer {
        void confirm();
    }
}
