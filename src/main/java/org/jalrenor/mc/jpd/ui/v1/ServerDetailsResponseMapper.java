/*
 * Declares the conversion from ServerDetailsResult to ServerDetailsResponse and exposes one shared
 * instance. Because unmappedTargetPolicy is ERROR, MapStruct fails the build if any response
 * property has no source.
 */
package org.jalrenor.mc.jpd.ui.v1;

import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface ServerDetailsResponseMapper {

    ServerDetailsResponseMapper SERVER_DETAILS_RESPONSE_MAPPER = Mappers.getMapper( ServerDetailsResponseMapper.class );

    /**
     * The result's status feeds the response's serviceType. message matches by name.
     */
    @Mapping(source = "status", target = "serviceType")
    ServerDetailsResponse map(ServerDetailsResult result);
}
