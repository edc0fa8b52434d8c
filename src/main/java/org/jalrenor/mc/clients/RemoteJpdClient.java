/*
 * Wraps calls to one platform deployment. join and pairWithAccess send no token and return the
 * token the deployment grants. replaceAccessToken stores that token, and every call that goes
 * through authorized then reads it back from the store for this URL. The nested classes share this
 * client's caller, token store and URL. Some of them run asynchronously, in which case the token
 * is read when the request is built.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.JsonNode;
import org.jalrenor.mc.clients.key.TrustedKey;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.clients.rest.RestCallback;
import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.mc.clients.rest.UnrecoverableClientException;
import org.jalrenor.mc.clients.token.PairingTokenResponse;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

import javax.annotation.Nullable;
import java.net.http.HttpRequest;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import static org.jalrenor.mc.clients.rest.RestCaller.bearer;
import static org.jalrenor.mc.clients.rest.RestCaller.requireText;

/**
 * Talks to one platform deployment. Joining and pairing are unauthenticated; every other call
 * carries the access token stored for the deployment's URL.
 */
public class RemoteJpdClient {

    /**
     * These fields are protected so LocalJpdClient can build its own authorized requests.
     */
    protected final RestCaller caller;
    protected final AccessTokens tokens;
    protected final JpdBaseUrl url;

    RemoteJpdClient(RestCaller caller, AccessTokens tokens, JpdBaseUrl url) {
        this.caller = caller;
        this.tokens = tokens;
        this.url = url;
    }

    public ServiceId getAccessServiceIdUnauthenticated() {
        return serviceId(caller, url, null);
    }

    /**
     * @return the access token the deployment grants for the join key
     */
    public String join(String joinKey) {
        // No authorization is sent, and the join key goes in the JSON body as join_key.
        JsonNode answer = caller.call(caller.request("POST", url, "/access/api/v1/join", null, Map.of("join_key", joinKey)), JsonNode.class);
        return requireText(answer, "access_token", url);
    }

    /**
     * @return the access token the deployment grants for the pairing token
     */
    public String pairWithAccess(String pairingToken) {
        // This works like join, but sends a pairing token in the pairing_token field.
        JsonNode answer = caller.call(caller.request("POST", url, "/access/api/v1/pairing", null, Map.of("pairing_token", pairingToken)), JsonNode.class);
        return requireText(answer, "access_token", url);
    }

    /**
     * Replacing the token here affects every client for this URL, because they all read from the
     * shared store.
     */
    public void replaceAccessToken(String accessToken) {
        tokens.replace(url, accessToken);
    }

    /**
     * Asks the deployment to drop the projects allotted to it.
     */
    public void resetProjectAllotment() {
        caller.call(authorized("DELETE", "/projects/api/v1/allotment", null), Void.class);
    }

    public Config config() {
        return new Config();
    }

    public LifecycleLink lifecycleLink() {
        return new LifecycleLink();
    }

    public Token token() {
        return new Token();
    }

    public TrustedKeys trustedKey() {
        return new TrustedKeys();
    }

    /**
     * The token is looked up on every request, so a replacement takes effect on the next call; if
     * none is stored, ForbiddenException is thrown.
     */
    protected HttpRequest authorized(String method, String path, @Nullable Object body) {
        return caller.request(method, url, path, bearer(tokens.require(url)), body);
    }

    /**
     * This is static so LegacyClient can reuse it with basic credentials or with none.
     */
    static ServiceId serviceId(RestCaller caller, JpdBaseUrl url, @Nullable String authorization) {
        JsonNode answer = caller.call(caller.request("GET", url, "/access/api/v1/service_id", authorization, null), JsonNode.class);
        String formatted = requireText(answer, "service_id", url);
        try {
            // A service id that cannot be parsed becomes an UnrecoverableClientException that
            // keeps the URL and the text received.
            return ServiceId.fromFormattedString(formatted);
        } catch (IllegalArgumentException e) {
            throw new UnrecoverableClientException("Invalid service id from " + url + ": " + formatted, e);
        }
    }

    public class Config {

        /**
         * Empty when the deployment does not say.
         */
        public Future<Optional<Boolean>> getSaas() {
            // The request is built inside the supplier, so the token is read when the async call
            // starts. Only a JSON boolean saas field gives a value; a string "true", a missing
            // field or a null body give empty.
            return caller.callAsync(() -> authorized("GET", "/config/api/v1/saas", null), JsonNode.class)
                    .thenApply(answer -> answer != null && answer.path("saas").isBoolean()
                            ? Optional.of(answer.get("saas").asBoolean())
                            : Optional.empty());
        }
    }

    public class LifecycleLink {

        public CompletableFuture<Void> getLifecycleLink(RestCallback<LifecycleLinkResult> callback) {
            // deliver passes the result or error of the async call to the callback.
            return RestCaller.deliver(caller.callAsync(() -> authorized("GET", "/lifecycle/api/v1/link", null), LifecycleLinkResult.class), callback);
        }
    }

    public class Token {

        public PairingTokenResponse createPairingToken(ServiceType serviceType, String useCase) {
            // Map.of rejects null values, so useCase must not be null, or this throws before any
            // request is sent.
            Map<String, String> body = Map.of("service_type", serviceType.name(), "use_case", useCase);
            return caller.call(authorized("POST", "/access/api/v1/pairing_tokens", body), PairingTokenResponse.class);
        }
    }

    public class TrustedKeys {

        /**
         * @return completes once the callback ran
         */
        public CompletableFuture<Void> uploadKey(TrustedKey key, RestCallback<TrustedKey> callback) {
            // The key is sent as the body with snake_case names, for example alias and public_key.
            return RestCaller.deliver(caller.callAsync(() -> authorized("POST", "/keys/api/v1/trusted", key), TrustedKey.class), callback);
        }
    }
}
