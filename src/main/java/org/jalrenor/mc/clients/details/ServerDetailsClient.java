/*
 * Classifies a URL by one unauthenticated GET of its platform details endpoint. The response, or
 * the kind of failure, picks one of three results.
 */
package org.jalrenor.mc.clients.details;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.RequiredArgsConstructor;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.rest.RestCaller;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.clients.rest.UnreachableException;

import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.CONNECTION_FAILED;
import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.LEGACY_SERVICE_UNKNOWN_VERSION;
import static org.jalrenor.mc.clients.details.ServerDetailsResult.Status.PLATFORM;

/**
 * Probes an URL without credentials: a platform deployment answers its details; whatever else
 * answers is taken for a legacy service; no answer at all is a failed connection.
 */
@RequiredArgsConstructor
public class ServerDetailsClient {

    private final RestCaller caller;
    private final JpdBaseUrl url;

    public ServerDetailsResult serverDetails() {
        try {
            // The request carries no authorization, so it works before any token is stored.
            JsonNode details = caller.call(caller.request("GET", url, "/platform/api/v1/details", null, null), JsonNode.class);
            // A response counts as a platform only if its platform field is true; a null body or a
            // false or missing field means something else answered.
            if (details != null && details.path("platform").asBoolean(false)) {
                // If the version field is missing, the message says "unknown".
                return new ServerDetailsResult(PLATFORM, "Platform deployment, version " + details.path("version").asText("unknown"));
            }
            return notPlatform("it answers without platform details");
        } catch (UnreachableException e) {
            // A 404 means a server answered without this endpoint, so it counts as not a platform;
            // other unreachable cases count as a failed connection.
            return e.is404() ? notPlatform(e.getMessage()) : new ServerDetailsResult(CONNECTION_FAILED, e.getMessage());
        } catch (RestException e) {
            // This catch comes after the UnreachableException one, so it sees only the other REST
            // failures, which all count as not a platform.
            return notPlatform(e.getMessage());
        }
    }

    private ServerDetailsResult notPlatform(String reason) {
        return new ServerDetailsResult(LEGACY_SERVICE_UNKNOWN_VERSION, url + " is not a platform deployment: " + reason);
    }
}
