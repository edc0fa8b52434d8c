/*
 * Creates server-detail probes that share one RestCaller; they use no token store, since probing
 * sends no credentials.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.details.ServerDetailsClient;
import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.mc.clients.rest.Timeouts;

public class ServerDetailsClientProvider {

    private final RestCaller caller;

    public ServerDetailsClientProvider(Timeouts timeouts) {
        this.caller = new RestCaller(timeouts);
    }

    public ServerDetailsClient get(JpdBaseUrl url) {
        return new ServerDetailsClient(caller, url);
    }
}
