/*
 * Adds the home JPD's shared-project calls to the remote client. Each call is authorized with the
 * token stored for the home URL, and each builds its path from the project key and, where given,
 * the resource name.
 */
package org.jalrenor.mc.clients;

import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.clients.rest.RestCaller;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.jalrenor.mc.clients.rest.RestCaller.segment;

/**
 * The home JPD. Its projects service holds which projects each JPD (a resource, by name) is
 * shared with.
 */
public class LocalJpdClient extends RemoteJpdClient {

    /**
     * JpdClients.getLocal builds this with homeUrl, so "local" here means the configured home URL.
     */
    LocalJpdClient(RestCaller caller, AccessTokens tokens, JpdBaseUrl url) {
        super(caller, tokens, url);
    }

    public SharedProjects sharedProject() {
        return new SharedProjects();
    }

    public class SharedProjects {

        /**
         * @return the project's resources by name
         */
        public Map<String, ProjectResourceEntity> fetchJpdDestinationsForProject(String projectKey) {
            // Reading the token happens as the request is built, so ForbiddenException comes
            // before any network call if none is stored.
            ProjectResourceEntity[] resources = caller.call(authorized("GET", resources(projectKey), null), ProjectResourceEntity[].class);
            Map<String, ProjectResourceEntity> byName = new LinkedHashMap<>();
            // A null response body gives an empty map instead of failing.
            if (resources != null) {
                for (ProjectResourceEntity resource : resources) {
                    // If two resources share a name, the later one replaces the earlier; the map
                    // keeps the order in which names first appear.
                    byName.put(resource.getResourceName(), resource);
                }
            }
            return byName;
        }

        public void shareJpdWithProjects(String projectKey, ProjectResourceEntity resource) {
            // The resource name both names the path segment and is sent in the body, so the two
            // always match.
            caller.call(authorized("PUT", resources(projectKey) + "/" + segment(resource.getResourceName()), resource), Void.class);
        }

        public void removeProjectResource(String projectKey, String resourceName) {
            caller.call(authorized("DELETE", resources(projectKey) + "/" + segment(resourceName), null), Void.class);
        }

        private String resources(String projectKey) {
            // Both the key and the name go through segment before being joined into the path of
            // the form /projects/api/v1/shared/{key}/resources.
            return "/projects/api/v1/shared/" + segment(projectKey) + "/resources";
        }
    }
}
