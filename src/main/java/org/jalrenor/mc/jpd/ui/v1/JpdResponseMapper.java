/*
 * Builds the API JpdResponse from a Jpd, with helper mappers for location, base URL, version and
 * ID. Licenses are reduced to those in use, and shared project keys become SharedProjects entries.
 * Two after-mapping hooks then add a legacy description and, for local JPDs, replace the base URL
 * on the same builder.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.mc.clients.legacy.ArtifactoryVersionParser;
import org.jalrenor.mc.clients.legacy.VersionStatus;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.mc.jpd.utils.JpdIdMapper;
import org.jalrenor.mc.jpd.utils.JpdVersionMapper;
import org.jalrenor.mc.license.JpdLicense;
import org.jalrenor.mc.license.JpdLicenses;
import org.jalrenor.primitives.JpdUrlHelper;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR, uses = {
        LocationDtoMapper.class, JpdBaseUrlMapper.class, JpdVersionMapper.class, JpdIdMapper.class})
interface JpdResponseMapper {

    JpdResponseMapper RESPONSE_MAPPER = Mappers.getMapper(JpdResponseMapper.class);

    // Legacy is set only by setLegacyDescription; topology and projects are left unset by this
    // mapping.
    @Mapping(target = "legacy", ignore = true)
    @Mapping(target = "topology", ignore = true)
    @Mapping(target = "projects", ignore = true)
    @Mapping(target = "sharedProjects", source = "jpd.sharedWithProjects", qualifiedByName = "mapSharedProjects")
    JpdResponse map(Jpd jpd);

    @Mapping(source = "hash", target = "licenseHash")
    JpdResponse.License map(JpdLicense jpdLicense);

    // Keeps the best-first order of the sorted licenses and drops any not in use, so an empty list
    // means no license is in use.
    default List<JpdResponse.License> map(JpdLicenses jpdLicenses) {
        return jpdLicenses.getLicensesSortedBestFirst().stream().
                filter(JpdLicense::isInUse).map(this::map).collect(Collectors.toList());
    }

    @Named("mapSharedProjects")
    default Set<JpdResponse.SharedProjects> mapSharedProjects(Set<String> sharedWithProjects) {
        // Null and empty both give an empty set, so the response never carries a null
        // sharedProjects.
        if (CollectionUtils.isNullOrEmpty(sharedWithProjects)) {
            return Collections.emptySet();
        }
        return sharedWithProjects.stream()
                .map(projectKey -> JpdResponse.SharedProjects.builder().projectKey(projectKey).build())
                .collect(Collectors.toSet());
    }

    @AfterMapping
    default void setLegacyDescription(@MappingTarget JpdResponse.JpdResponseBuilder target, Jpd jpd) {
        // Non-legacy JPDs keep legacy null. For legacy ones, upgradeable is true only when the
        // version parses to the ARTIFACTORY_FROM_PLATFORM status; any other status gives false.
        if (jpd.isLegacy()) {
            boolean upgradeable = ArtifactoryVersionParser.versionStatus(jpd.getVersion())
                    .getStatus() == VersionStatus.Status.ARTIFACTORY_FROM_PLATFORM;
            target.legacy(JpdResponse.LegacyServiceDescription.builder().upgradeable(upgradeable).build());
        }
    }

    @AfterMapping
    default void replaceLocalUrlWithCustomUrlOrDefault(
            @MappingTarget JpdResponse.JpdResponseBuilder target, Jpd jpd) {
        // Runs after the field mapping, so for a local JPD the value from JpdUrlHelper, computed
        // from the raw URL and the base URL, replaces the mapped baseUrl.
        if (jpd.isLocal()) {
            String urlForJpd = JpdUrlHelper.getBestUrlForJpd(jpd.getUrl().getRawValue(),
                    jpd.getBaseUrl());
            target.baseUrl(urlForJpd);
        }
    }
}
