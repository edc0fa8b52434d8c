/*
 * Gives the JPD registration flow a small set of remote calls against a deployment's base URL,
 * looking up a client from RemoteJpdClientProvider on every call instead of holding one. Join and
 * pair wrap every failure in FailedToJoinException, and the SaaS check blocks on the remote config
 * result.
 */
package org.jalrenor.mc.jpd;

import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.ExecutionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.RemoteJpdClient;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.ServiceId;

@RequiredArgsConstructor
@Slf4j
class RegisterJpdClientFacade {
    private final RemoteJpdClientProvider remoteJpdClientProvider;

    private RemoteJpdClient getClient(final JpdBaseUrl jpdBaseUrl) {
        return remoteJpdClientProvider.getRemote(jpdBaseUrl);
    }
 
    /**
     * Asks the deployment at this URL for its access service id without passing any credentials.
     */
    public ServiceId getAccessServiceIdUnauthenticated(final JpdBaseUrl jpdBaseUrl) {
        return getClient(jpdBaseUrl).getAccessServiceIdUnauthenticated();
    }

    public String join(Jpd jpd, final ChangeRequest.JoinKeyCredentials joinKeyCredentials) throws FailedToJoinException {
        try {
            JpdBaseUrl url = jpd.getUrl();
            log.debug("Joining JPD {}", url);
            return getClient(url).join(joinKeyCredentials.getJoinKey());
        } catch (Exception e) {
            throw new FailedToJoinException(e);
        }
    }

    public String pair(Jpd jpd, final ChangeRequest.PairingTokenCredentials credentials) throws FailedToJoinException {
        try {
            JpdBaseUrl url = jpd.getUrl();
            log.debug("Pairing JPD {}", url);
            return getClient(url).pairWithAccess(credentials.getToken());
        } catch (Exception e) {
            throw new FailedToJoinException(e);
        }
    }

    public void replaceAccessToken(Jpd jpd, String accessToken) {
        getClient(jpd.getUrl()).replaceAccessToken(accessToken);
    }

    /**
     * Blocks until the remote config's SaaS future completes, and an empty result counts as not
     * SaaS.
     */
    public boolean isSaas(Jpd jpd) {
        try {
            return getClient(jpd.getUrl()).config().getSaas().get().orElse(false);
        } catch (InterruptedException e) {
            log.warn("Thread interrupted when checking the saas status", e);
            Thread.currentThread().interrupt();
            throw new ServerErrorException("Thread interrupted when checking saas status", Response.Status.INTERNAL_SERVER_ERROR, e);
        } catch (ExecutionException e) {
            throw new ServerErrorException("Error occurred when checking saas status", Response.Status.INTERNAL_SERVER_ERROR, e);
        }
    }
}
