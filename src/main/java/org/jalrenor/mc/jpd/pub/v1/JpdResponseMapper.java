/*
 * Maps a stored Jpd to the public JpdResponse, including nested status, services and licenses, and
 * leaves the sharing fields unset. Licenses are reduced to those in use, best first. For local
 * JPDs the base URL is recomputed after the field mapping from the JPD's raw URL and its custom
 * base URL.
 */
package org.jalrenor.mc.jpd.pub.v1;

import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.mc.jpd.utils.JpdIdMapper;
import org.jalrenor.mc.license.JpdLicense;
import org.jalrenor.mc.license.JpdLicenses;
import org.jalrenor.primitives.JpdUrlHelper;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR, uses = {LocationDtoMapper.class, JpdBaseUrlMapper.class, JpdIdMapper.class})
interface JpdResponseMapper {

    JpdResponseMapper RESPONSE_MAPPER = Mappers.getMapper(JpdResponseMapper.class);

    @Mappings({
            @Mapping(target = "sharedProjects", ignore = true),
            @Mapping(target = "sharedWithAllProjects", ignore = true)
    })
    JpdResponse map( Jpd jpd);

    // The model's hash becomes licenseHash; the other license fields match by name.
    @Mapping(source = "hash", target = "licenseHash")
    JpdResponse.License map(JpdLicense jpdLicense);

    // Keeps the best-first order supplied by the licenses object and drops every license not in
    // use, so a set with none in use yields an empty list.
    default List<JpdResponse.License> map(JpdLicenses jpdLicenses) {
        return jpdLicenses.getLicensesSortedBestFirst().stream()
                .filter(JpdLicense::isInUse)
                .map(this::map)
                .collect(Collectors.toList());
    }

    // Runs after the plain copy. For local JPDs it overwrites the baseUrl taken from the model
    // with the helper's choice between the raw URL and the custom one; non-local JPDs keep the
    // model's baseUrl.
    @AfterMapping
    default void replaceLocalUrlWithCustomUrl(@MappingTarget JpdResponse.JpdResponseBuilder target, Jpd jpd) {
        if (jpd.isLocal()) {
            String jpdUrl = jpd.getUrl().getRawValue();
            String customUrl = jpd.getBaseUrl();
            String urlForJpd = JpdUrlHelper.getBestUrlForJpd(jpdUrl, customUrl);
            target.baseUrl(urlForJpd);
        }
    }
}
