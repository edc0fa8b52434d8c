/*
 * Converts a JPD's project usage, the used and allotted counts, into the response's Projects
 * shape.
 */
package org.jalrenor.mc.jpd.ui.v1;

import javax.annotation.Nullable;

import org.jalrenor.mc.jpd.model.Jpd;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface JpdProjectsMapper {

  JpdProjectsMapper MAPPER = Mappers.getMapper(JpdProjectsMapper.class);

  /**
   * A null input gives a null result.
   */
  @Nullable
  JpdResponse.Projects map(@Nullable Jpd.Projects projects);
}
