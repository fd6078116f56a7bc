/*
 * Stand-in of the host runtime: the WS-Routing handler's class, which the module places its own
 * handlers beside when a chain holds it. The stand-in's chains hold none, so it does nothing.
 */
package com.idoox.wasp.routing;

public class WSRoutingHandler {
}
