/*
 * Converts a public-API JpdRequest into a ChangeRequest: plain fields are copied, the public-API
 * flag is forced to true, and the sharing fields are left unset. Credentials are skipped during
 * field mapping and filled in afterwards by the after-mapping hook. The hook picks one credential
 * kind from the token or username. Because of the ERROR reporting policy, any target property
 * without a mapping or ignore fails the mapper build.
 */
package org.jalrenor.mc.jpd.pub.v1;

import org.jalrenor.mc.common.util.JwtTokenUtils;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.jpd.ChangeRequest;
import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR, uses = LocationDtoMapper.class)
interface ChangeRequestMapper {

    /**
     * Shared instance that JpdPublicResource imports statically and passes as a method reference.
     */
    ChangeRequestMapper CHANGE_REQUEST_MAPPER = Mappers.getMapper(ChangeRequestMapper.class);

    @Mappings({
            @Mapping(target = "credentials", ignore = true),
            @Mapping(target = "sharedWithProjects", ignore = true),
            @Mapping(target = "sharedReadOnly", ignore = true),
            @Mapping(target = "sharedWithAllProjects", ignore = true),
            @Mapping(target = "publicApiRequest", expression = "java(true)")
    })
    ChangeRequest map(JpdRequest jpdRequest);


    /**
     * Runs on the builder after the plain fields are copied. A non-empty token wins over a
     * username: a JWT-shaped token becomes pairing-token credentials and any other token becomes a
     * join key. With neither field present, credentials are never set. The password is copied
     * exactly as given.
     */
    @AfterMapping
    default void setCredentials(@MappingTarget ChangeRequest.ChangeRequestBuilder target, JpdRequest jpdRequest) {
        // If credentials exist, they must be one of the following.
        if (StringUtils.isNotEmpty(jpdRequest.getToken())) {
            var token = jpdRequest.getToken();
            if (JwtTokenUtils.isJwtToken(token)) {
                target.credentials(ChangeRequest.PairingTokenCredentials.builder()
                        .token(token)
                        .build());
            } else {
                target.credentials(ChangeRequest.JoinKeyCredentials.builder()
                        .joinKey(token)
                        .build());
            }
        } else if (StringUtils.isNotEmpty(jpdRequest.getUsername())) {
            target.credentials(ChangeRequest.BasicCredentials.builder()
                    .username(jpdRequest.getUsername())
                    .password(jpdRequest.getPassword())
                    .build());
        }
    }
}
