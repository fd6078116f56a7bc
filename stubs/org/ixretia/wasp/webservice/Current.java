/* Stand-in of the host runtime: the call context and processing type of the thread's processing. */
package org.ixretia.wasp.webservice;

public final class Current {

    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<>();

    public static CallContext getCallContext() {
        Object[] current = CURRENT.get();
        return current == null ? null : (CallContext) current[0];
    }

    /** @return 1 on the client side, 2 on the server side, 0 outside processing */
    public static int getProcessingType() {
        Object[] current = CURRENT.get();
        return current == null ? 0 : (Integer) current[1];
    }

    /** The host enters a processing; returns what leave() restores. */
    public static Object[] enter(CallContext context, int processingType) {
        Object[] previous = CURRENT.get();
        CURRENT.set(new Object[] {context, processingType});
        return previous;
    }

    public static void leave(Object[] previous) {
        CURRENT.set(previous);
    }
}
