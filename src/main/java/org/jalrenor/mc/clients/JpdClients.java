package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.rest.Timeouts;

import javax.sql.DataSource;

/**
 * Clients of the registered JPDs and of the home JPD, whose URL the settings give. Also serves as
 * the RemoteJpdClientProvider: get and getRemote give the same client.
 */
public class JpdClients extends RemoteJpdClientProvider {

    private final JpdBaseUrl homeUrl;

    public JpdClients(DataSource dataSource, JpdBaseUrl homeUrl, Timeouts timeouts) {
        super(dataSource, timeouts);
        this.homeUrl = homeUrl;
    }

    public RemoteJpdClient get(JpdBaseUrl url) {
        return getRemote(url);
    }

    public LocalJpdClient getLocal() {
        return new LocalJpdClient(caller, tokens, homeUrl);
    }
}
