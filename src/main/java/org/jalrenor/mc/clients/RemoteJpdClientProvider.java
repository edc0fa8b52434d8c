/*
 * Creates remote JPD clients. All clients share one RestCaller and one token store over the given
 * database.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.mc.clients.rest.Timeouts;

import javax.sql.DataSource;

public class RemoteJpdClientProvider {

    protected final RestCaller caller;
    protected final AccessTokens tokens;

    public RemoteJpdClientProvider(DataSource dataSource, Timeouts timeouts) {
        this.caller = new RestCaller(timeouts);
        this.tokens = new AccessTokens(dataSource);
    }

    /**
     * A new client is made on each call, and only the URL differs between them.
     */
    public RemoteJpdClient getRemote(JpdBaseUrl url) {
        return new RemoteJpdClient(caller, tokens, url);
    }
}
