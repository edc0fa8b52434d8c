/*
 * Wraps a LegacyClient for legacy services, resolving the client from the provider by base URL on
 * every call. It then delegates version, service-id, admin-check and token-initialization
 * requests. join absorbs unreachable, forbidden and unrecoverable client errors by logging
 * warnings, so callers never see them.
 */
package org.jalrenor.mc.jpd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.LegacyClient;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.Version;

@Slf4j
@RequiredArgsConstructor
class RegisterLegacyServiceClientFacade {

    private final LegacyClientProvider legacyClientProvider;

    public Version getVersion(JpdBaseUrl url, String username, String password) {
        return getClient(url).version().getVersion(username, password);
    }

    public Version getVersion(JpdBaseUrl url) {
        return getClient(url).version().getVersion();
    }

    public ServiceId getServiceId(JpdBaseUrl url, String username, String password) {
        return getClient(url).access().getServiceId(username, password);
    }

    /**
     * Unlike the credentialed overload, this uses the client's synchronous service-id call without
     * username or password.
     */
    public ServiceId getServiceId(JpdBaseUrl url) {
        return getClient(url).access().getServiceIdSync();
    }


    /**
     * Errors other than the three caught types still propagate to the caller.
     */
    public void join(Jpd jpd, ChangeRequest.BasicCredentials credentials) {
        try {
            JpdBaseUrl url = jpd.getUrl();
            log.debug("Initializing service {}", url);
            getClient(url).initTokens(credentials.getUsername(), credentials.getPassword());
        } catch (UnreachableException | ForbiddenException e) {
            log.warn("Service cannot be initialized: {}", e.getMessage(), e);
            // A failed init is only logged and does not fail the join.
        } catch (UnrecoverableClientException e) {
            log.warn("Unexpected error during init: {}", e.getMessage(), e);
        }
    }

    public boolean isAdmin(JpdBaseUrl url, String username, String password) {
        return getClient(url).artifactory().isAdmin(username, password);
    }

    private LegacyClient getClient(JpdBaseUrl url) {
        return legacyClientProvider.getLegacy(url);
    }
}
