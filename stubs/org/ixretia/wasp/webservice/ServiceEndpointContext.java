/* Stand-in of the host runtime: the service endpoint a server-side processing runs for. */
package org.ixretia.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

public class ServiceEndpointContext {

    private final Processing endpoint;
    private final Map contextData = new HashMap();

    public ServiceEndpointContext(Processing endpoint) {
        this.endpoint = endpoint;
    }

    public Processing getServiceEndpoint() {
        return endpoint;
    }

    public Map getContextData() {
        return contextData;
    }
}
