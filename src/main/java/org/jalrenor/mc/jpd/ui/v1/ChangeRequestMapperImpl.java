/*
 * Implements ChangeRequestMapper by hand-setting builder fields, using LocationDtoMapper for the
 * location. Each map method returns null for null input, and the request mapping ends by calling
 * setCredentials on the same builder before building.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.jpd.ChangeRequest;
import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.mapstruct.factory.Mappers;

public class ChangeRequestMapperImpl implements ChangeRequestMapper {

  private final LocationDtoMapper locationDtoMapper = Mappers.getMapper(LocationDtoMapper.class);

  @Override
  public ChangeRequest map(JpdRequest jpdRequest) {
    if (jpdRequest == null) {
      return null;
    }

    ChangeRequest.ChangeRequestBuilder changeRequest = ChangeRequest.builder();

    Set<String> set = jpdRequest.getSharedProjects();
    if (set != null) {
      // Copies the keys into a new LinkedHashSet, keeping their order; a null set leaves
      // sharedWithProjects unset.
      changeRequest.sharedWithProjects(new LinkedHashSet<String>(set));
    }
    changeRequest.name(jpdRequest.getName());
    changeRequest.url(jpdRequest.getUrl());
    changeRequest.location(locationDtoMapper.map(jpdRequest.getLocation()));
    changeRequest.sharedWithAllProjects(jpdRequest.isSharedWithAllProjects());

    // Must run before build(), because it writes credentials into this builder, which would
    // otherwise be built without them.
    setCredentials(changeRequest, jpdRequest);

    return changeRequest.build();
  }

  @Override
  public ProjectResourceEntity map(ChangeRequest changeRequest) {
    if (changeRequest == null) {
      return null;
    }

    ProjectResourceEntity.ProjectResourceEntityBuilder projectResourceEntity = ProjectResourceEntity.builder();

    projectResourceEntity.resourceName(changeRequest.getName());
    projectResourceEntity.isSharedWithAllProjects(changeRequest.isSharedWithAllProjects());
    // Goes through the interface's mapSharedProjects, so a null key set leaves sharedProjects
    // null.
    projectResourceEntity.sharedProjects(mapSharedProjects(changeRequest.getSharedWithProjects()));

    return projectResourceEntity.build();
  }
}
