/*
 * Converts internal distributions into response objects with MapStruct. Plain fields are copied by
 * name, and the six targets marked as ignored are filled afterwards by afterMapping from the
 * private helpers. Because unmapped targets are reported as errors, any new response property must
 * either be mapped or be ignored here.
 */
package org.jalrenor.mc.jpd.internal;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jalrenor.primitives.JpdUrlHelper;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface JpdDistributionMapper {
    JpdDistributionMapper INSTANCE = Mappers.getMapper(JpdDistributionMapper.class);

    List<JpdDistributionResponse> map(List<JpdDistribution> jpdDistributions);

    @Mapping(target = "url", ignore = true)
    @Mapping(target = "baseUrl", ignore = true)
    @Mapping(target = "licenseType", ignore = true)
    @Mapping(target = "licenseStatus", ignore = true)
    @Mapping(target = "edge", ignore = true)
    @Mapping(target = "customData", ignore = true)
    JpdDistributionResponse map(JpdDistribution jpdDistribution);

    /**
     * Runs after the copied fields are set on the builder, so its values, including saas, are the
     * ones the built response keeps.
     */
    @AfterMapping
    default void afterMapping(@MappingTarget JpdDistributionResponse.JpdDistributionResponseBuilder builder, JpdDistribution jpdDistribution) {
        builder.url(mapUrl(jpdDistribution));
        builder.baseUrl(mapBaseUrl(jpdDistribution));
        builder.licenseType(mapLicenseType(jpdDistribution));
        builder.licenseStatus(mapLicenseStatus(jpdDistribution));
        builder.edge(jpdDistribution.isEdge());
        builder.saas(jpdDistribution.isSaas());
        builder.customData(jpdDistribution.getEdgeStatus());
    }

    /**
     * Uses the constant name of the best license type, or the literal NONE when no license yields
     * one.
     */
    @NotNull
    private String mapLicenseType(JpdDistribution jpdDistribution) {
        return jpdDistribution.getBestLicenseType()
                              .map(Enum::name)
                              .orElse("NONE");
    }

    /**
     * Checks issues in a fixed priority: with both LICENSE_EXPIRED and LICENSE_DUPLICATE present
     * the result is EXPIRED, and NONE outranks both.
     */
    @NotNull
    private LicenseStatus mapLicenseStatus(JpdDistribution jpd) {
        if (jpd.hasNoLicense()) {
            return LicenseStatus.NONE;
        }
        if (jpd.hasLicenseExpired()) {
            return LicenseStatus.EXPIRED;
        }
        if (jpd.hasDuplicated()) {
            return LicenseStatus.DUPLICATED;
        }
        return LicenseStatus.VALID;
    }

    @NotNull
    private String mapUrl(JpdDistribution jpdDistribution) {
        if (jpdDistribution.isLocal()) {
            return "http://jpd.local/";
        }
        return jpdDistribution.getUrl();
    }

    /**
     * For local distributions the helper chooses between url and baseUrl, and its marker for an
     * unset custom base URL becomes null.
     */
    @Nullable
    private String mapBaseUrl(JpdDistribution jpdDistribution) {
        if (jpdDistribution.isLocal()) {
            String url = JpdUrlHelper.getBestUrlForJpd(jpdDistribution.getUrl(), jpdDistribution.getBaseUrl());
            if ("CUSTOM_BASE_URL_NOT_SET".equals(url)) {
                return null;
            }
            return url;
        }
        return jpdDistribution.getBaseUrl();
    }
}
