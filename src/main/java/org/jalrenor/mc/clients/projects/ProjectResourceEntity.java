package org.jalrenor.mc.clients.projects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.Set;

/**
 * A resource (a JPD, by name) of a project on the home JPD, and the projects it is shared with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectResourceEntity {

    private String resourceName;
    @JsonProperty("shared_with_all_projects")
    private boolean isSharedWithAllProjects;
    private Set<SharedProject> sharedProjects;

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class SharedProject {
        String projectKey;
        String projectName;
    }
}
