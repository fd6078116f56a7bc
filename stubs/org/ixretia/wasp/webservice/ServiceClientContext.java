/* Stand-in of the host runtime: the service client a client-side processing runs for. */
package org.ixretia.wasp.webservice;

public class ServiceClientContext {

    private final Processing client;

    public ServiceClientContext(Processing client) {
        this.client = client;
    }

    public Processing getServiceClient() {
        return client;
    }
}
