/*
 * Wraps calls to one legacy service's REST endpoints. The nested classes share the enclosing
 * client's caller, token store and URL. Calls that take a username and password send basic
 * credentials and need no stored token. The calls without credentials read the token that
 * initTokens stored earlier, so initTokens must run before them.
 */
package org.jalrenor.mc.clients;

import com.fasterxml.jackson.databind.JsonNode;
import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.Version;

import static org.jalrenor.mc.clients.rest.RestCaller.basic;
import static org.jalrenor.mc.clients.rest.RestCaller.bearer;
import static org.jalrenor.mc.clients.rest.RestCaller.requireText;

/**
 * Talks to one legacy service, with the user's basic credentials or, once registered, with the
 * access token stored for its URL.
 */
public class LegacyClient {

    private final RestCaller caller;
    private final AccessTokens tokens;
    private final JpdBaseUrl url;

    LegacyClient(RestCaller caller, AccessTokens tokens, JpdBaseUrl url) {
        this.caller = caller;
        this.tokens = tokens;
        this.url = url;
    }

    /**
     * Gets an access token with the user's credentials and stores it for the service's URL.
     */
    public void initTokens(String username, String password) {
        // The token request is authenticated only by basic credentials, and its response must
        // carry the access_token field.
        JsonNode answer = caller.call(caller.request("POST", url, "/api/v1/tokens", basic(username, password), null), JsonNode.class);
        tokens.replace(url, requireText(answer, "access_token", url));
    }

    public Versions version() {
        return new Versions();
    }

    public Access access() {
        return new Access();
    }

    public Users artifactory() {
        return new Users();
    }

    public class Versions {

        public Version getVersion(String username, String password) {
            return read(basic(username, password));
        }

        public Version getVersion() {
            // If initTokens has not stored a token for this URL, tokens.require throws
            // ForbiddenException before any request is sent.
            return read(bearer(tokens.require(url)));
        }

        private Version read(String authorization) {
            JsonNode answer = caller.call(caller.request("GET", url, "/api/v1/version", authorization, null), JsonNode.class);
            return Version.of(requireText(answer, "version", url));
        }
    }

    public class Access {

        public ServiceId getServiceId(String username, String password) {
            // This reuses the deployment's service-id call, but sends the user's basic credentials
            // with it.
            return RemoteJpdClient.serviceId(caller, url, basic(username, password));
        }

        public ServiceId getServiceIdSync() {
            // No authorization is passed, so this works before any token is stored.
            return RemoteJpdClient.serviceId(caller, url, null);
        }
    }

    public class Users {

        /**
         * Whether the user whose credentials these are is an admin of the service.
         */
        public boolean isAdmin(String username, String password) {
            JsonNode answer = caller.call(caller.request("GET", url, "/api/v1/users/current", basic(username, password), null), JsonNode.class);
            // A null response, a missing admin field or one that is not a boolean all count as not
            // an admin.
            return answer != null && answer.path("admin").asBoolean(false);
        }
    }
}
