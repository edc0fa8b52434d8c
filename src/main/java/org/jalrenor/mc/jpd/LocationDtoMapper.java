/*
 * Declares a MapStruct mapper between Jpd.Location and LocationDto, where the reverse mapping
 * inherits the forward configuration inverted; LOCATION_DTO_MAPPER holds the instance MapStruct
 * resolves.
 */
package org.jalrenor.mc.jpd;

import org.jalrenor.mc.jpd.model.Jpd;
import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface LocationDtoMapper {
    LocationDtoMapper LOCATION_DTO_MAPPER = Mappers.getMapper(LocationDtoMapper.class);

    LocationDto map(Jpd.Location jpdLocation);

    @InheritInverseConfiguration
    Jpd.Location map(LocationDto location);

}
