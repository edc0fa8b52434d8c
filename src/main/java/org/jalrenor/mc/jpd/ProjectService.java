/*
 * Wraps the local JPD client's shared-project API to read, grant and remove the sharing of a JPD
 * with projects. Read and share calls fall back to the "default" project key when given a blank
 * key. isSharedProjectsChanged compares a requested sharing setup against what the default project
 * currently reports for that JPD.
 */
package org.jalrenor.mc.jpd;

import java.util.Map;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.LocalJpdClient;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.common.util.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ProjectService {

    private final JpdClients jpdClients;
    public static final String DEFAULT_PROJECT_KEY = "default";

    @Inject
    public ProjectService(JpdClients jpdClients) {
        this.jpdClients = jpdClients;
    }

    public Map<String, ProjectResourceEntity> fetchJpdDestinationsForProject(String projectKey) {
        LocalJpdClient jpdClient = jpdClients.getLocal();

        if (StringUtils.isBlank(projectKey)) {
            projectKey = DEFAULT_PROJECT_KEY;
        }

        return jpdClient.sharedProject().fetchJpdDestinationsForProject(projectKey);
    }

    public void shareJpdWithProjects(String projectKey, ProjectResourceEntity projectResource) {
        LocalJpdClient jpdClient = jpdClients.getLocal();

        if (StringUtils.isBlank(projectKey)) {
            projectKey = DEFAULT_PROJECT_KEY;
        }

        log.info("Sharing JPD {} with project(s)", projectResource.getResourceName());
        jpdClient.sharedProject().shareJpdWithProjects(projectKey, projectResource);
        log.info("Successfully shared JPD {} with project(s)", projectResource.getResourceName());
    }

    /**
     * Unlike the other calls, a blank project key is passed through unchanged here.
     */
    public void removeProjectResource(String projectKey, String jpdName) {
        try {
            LocalJpdClient jpdClient = jpdClients.getLocal();
            jpdClient.sharedProject().removeProjectResource(projectKey, jpdName);
            log.info("Successfully removed projects sharing for JPD {}", jpdName);
        } catch (Exception e) {
            // Failures are logged only, not propagated to the caller
            log.error("Failed to remove shared projects for JPD {}", jpdName, e);
        }
    }

    /**
     * The default project's destinations serve as the current state of every JPD's sharing.
     */
    public boolean isSharedProjectsChanged(String jpdName, ProjectResourceEntity updatedProjectResource) {
        Map<String, ProjectResourceEntity> defaultProjectJpds = this.fetchJpdDestinationsForProject(DEFAULT_PROJECT_KEY);

        // With no existing entry, any sharing at all counts as a change. For example, shared
        // projects [p1] or sharedWithAllProjects true returns true, while empty or null sharing
        // with the flag false returns false.
        if (defaultProjectJpds.isEmpty() || defaultProjectJpds.get(jpdName) == null) {
            return CollectionUtils.isNotNullOrEmpty(updatedProjectResource.getSharedProjects()) || updatedProjectResource.isSharedWithAllProjects();
        }
        final ProjectResourceEntity existingProjectResource = defaultProjectJpds.get(jpdName);

        // With an entry, a resource name differing from jpdName, a shared-projects collection that
        // is not equal, or a different all-projects flag counts as a change.
        return !updatedProjectResource.getResourceName().equals(jpdName)
                || !updatedProjectResource.getSharedProjects().equals(existingProjectResource.getSharedProjects())
                || updatedProjectResource.isSharedWithAllProjects() != existingProjectResource.isSharedWithAllProjects();
    }
}
