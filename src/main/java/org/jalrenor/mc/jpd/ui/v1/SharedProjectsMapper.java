/*
 * Declares the conversion of a ProjectResourceEntity's shared projects into response
 * SharedProjects. The shared MAPPER instance is what JpdUiResource uses, and a null set in gives
 * null out.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.Set;

import javax.annotation.Nullable;

import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface SharedProjectsMapper {
  SharedProjectsMapper MAPPER = Mappers.getMapper(SharedProjectsMapper.class);

  @Nullable Set<JpdResponse.SharedProjects> map(
      @Nullable
          Set<ProjectResourceEntity.SharedProject>
              sharedProjects);
}
