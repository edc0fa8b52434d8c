/*
 * Converts a set of shared projects into response SharedProjects by copying each one's project key
 * and name. The result keeps the iteration order of the source set.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.mc.clients.projects.ProjectResourceEntity;

public class SharedProjectsMapperImpl implements SharedProjectsMapper {

  @Override
  public Set<JpdResponse.SharedProjects> map(Set<ProjectResourceEntity.SharedProject> sharedProjects) {
    if (sharedProjects == null) {
      return null;
    }

    // The LinkedHashSet is pre-sized for the source count and preserves insertion order. A null
    // element in the source becomes a null entry.
    Set<JpdResponse.SharedProjects> result = LinkedHashSet.newLinkedHashSet(sharedProjects.size());
    for (ProjectResourceEntity.SharedProject sharedProject : sharedProjects) {
      result.add(sharedProjectToSharedProjects(sharedProject));
    }

    return result;
  }

  protected JpdResponse.SharedProjects sharedProjectToSharedProjects(ProjectResourceEntity.SharedProject sharedProject) {
    if (sharedProject == null) {
      return null;
    }

    JpdResponse.SharedProjects.SharedProjectsBuilder sharedProjects =
        JpdResponse.SharedProjects.builder();

    sharedProjects.projectKey(sharedProject.getProjectKey());
    sharedProjects.projectName(sharedProject.getProjectName());

    return sharedProjects.build();
  }
}
