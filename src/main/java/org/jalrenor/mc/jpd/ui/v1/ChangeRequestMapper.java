/*
 * Turns an incoming JPD request body into a ChangeRequest, and a ChangeRequest into the
 * ProjectResourceEntity that carries its name and project sharing. The request mapping copies
 * plain fields first, then setCredentials picks a single credential type from the token or the
 * username fields. Shared project keys become SharedProject entries through mapSharedProjects.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.jpd.ChangeRequest;
import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * An unmapped target property is reported as an error, so any new ChangeRequest or entity field
 * needs a mapping or an explicit ignore here.
 */
@Mapper(
    unmappedTargetPolicy = ReportingPolicy.ERROR,
    uses = LocationDtoMapper.class
)
public interface ChangeRequestMapper {

  ChangeRequestMapper CHANGE_REQUEST_MAPPER = Mappers.getMapper(ChangeRequestMapper.class);

  /**
   * Credentials are ignored here because setCredentials fills them after mapping; tags,
   * sharedReadOnly and publicApiRequest are left unset.
   */
  @Mapping(target = "sharedWithProjects", source = "sharedProjects")
  @Mapping(target = "credentials", ignore = true)
  @Mapping(target = "tags", ignore = true)
  @Mapping(target = "sharedReadOnly", ignore = true)
  @Mapping(target = "publicApiRequest", ignore = true)
  ChangeRequest map(JpdRequest jpdRequest);

  @Mapping(target = "resourceName", source = "name")
  @Mapping(target = "isSharedWithAllProjects", source = "sharedWithAllProjects")
  @Mapping(target = "sharedProjects", source = "changeRequest.sharedWithProjects", qualifiedByName = "mapSharedProjects")
  ProjectResourceEntity map(ChangeRequest changeRequest);

  /**
   * The token wins over username and password. A JWT-shaped token becomes pairing-token
   * credentials and any other non-empty token becomes a join key. With no token, a username gives
   * basic credentials, whose password may still be null. With neither, credentials stay unset.
   */
  @AfterMapping
  default void setCredentials(@MappingTarget ChangeRequest.ChangeRequestBuilder target, JpdRequest jpdRequest) {
    if (StringUtils.isNotEmpty(jpdRequest.getToken())) {
      String token = jpdRequest.getToken();
      if (JwtTokenUtils.isJwtToken(token)) {
        target.credentials(ChangeRequest.PairingTokenCredentials.builder().token(token).build());
      } else {
        target.credentials(ChangeRequest.JoinKeyCredentials.builder().joinKey(token).build());
      }
    } else if (StringUtils.isNotEmpty(jpdRequest.getUsername())) {
      target.credentials(ChangeRequest.BasicCredentials
          .builder()
          .username(jpdRequest.getUsername())
          .password(jpdRequest.getPassword())
          .build());
    }
  }

  @Named("mapSharedProjects")
  default Set<ProjectResourceEntity.SharedProject> mapSharedProjects(Set<String> sharedProjects) {
    // A null set maps to null rather than an empty set, so the entity's sharedProjects stays
    // absent.
    if (sharedProjects == null) {
      return null;
    }
    return sharedProjects.stream()
        .map(projectKey -> ProjectResourceEntity.SharedProject.builder().projectKey(projectKey).build())
        .collect(Collectors.toSet());
  }
}
