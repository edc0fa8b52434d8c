/*
 * Creates legacy clients. All clients share one RestCaller and one token store over the given
 * database.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.mc.clients.rest.Timeouts;

import javax.sql.DataSource;

public class LegacyClientProvider {

    private final RestCaller caller;
    private final AccessTokens tokens;

    public LegacyClientProvider(DataSource dataSource, Timeouts timeouts) {
        this.caller = new RestCaller(timeouts);
        this.tokens = new AccessTokens(dataSource);
    }

    /**
     * A new light client is made on each call; its state is only the shared caller and store, plus
     * the URL.
     */
    public LegacyClient getLegacy(JpdBaseUrl url) {
        return new LegacyClient(caller, tokens, url);
    }
}
