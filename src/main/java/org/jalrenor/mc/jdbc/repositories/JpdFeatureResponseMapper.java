/*
 * Maps a persistence Jpd row plus a local flag onto the domain Jpd builder: jpdId becomes id,
 * jpdLocation goes through JpdFeatureLocationMapper, and same-named fields are copied directly.
 * The ERROR policy means any new target property must be mapped or listed as ignored. url and
 * baseUrl are filled by the after-mapping hook, and several other ignored targets are filled
 * afterwards by the read repository facade.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.primitives.JpdHash;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(
    unmappedTargetPolicy = ReportingPolicy.ERROR,
    uses = {JpdFeatureLocationMapper.class}
)
interface JpdFeatureResponseMapper {

    @Mappings({
        @Mapping(source = "jpd.jpdId", target = "id"),
        @Mapping(source = "jpd.jpdLocation", target = "location"),
        @Mapping(target = "status", ignore = true),
        @Mapping(target = "services", ignore = true),
        @Mapping(target = "tags", ignore = true),
        @Mapping(target = "licenses", ignore = true),
        @Mapping(target = "url", ignore = true),
        @Mapping(target = "version", ignore = true),
        @Mapping(target = "projects", ignore = true),
        @Mapping(target = "storage", ignore = true),
        @Mapping(target = "baseUrl", ignore = true),
        @Mapping(target = "cold", ignore = true),
        @Mapping(target = "coldLink", ignore = true),
        @Mapping(target = "sharedWithProjects", ignore = true),
        @Mapping(target = "sharedWithAllProjects", ignore = true),
    })
    org.jalrenor.mc.jpd.model.Jpd map(Jpd jpd, boolean local) throws InvalidJpdBaseUrlException;

    // The row holds the hash as a String, so this converts it for the hash property.
    default JpdHash mapHash(String hash){
        return JpdHash.ofHashed(hash);
    }

    @AfterMapping
    default void setBaseUrl(@MappingTarget org.jalrenor.mc.jpd.model.Jpd.JpdBuilder jpdBuilder, Jpd jpd) throws InvalidJpdBaseUrlException {
        // Both url and baseUrl come from this one JpdBaseUrl, built using the legacy flag, so
        // baseUrl starts as the raw URL value; create may throw InvalidJpdBaseUrlException, which
        // map declares.
        JpdBaseUrl url = JpdBaseUrl.create(jpd.getUrl(), jpd.isLegacy());
        jpdBuilder.url(url);
        jpdBuilder.baseUrl(url.getRawValue());
    }
}
