/*
 * UI view of one JPD, serialized with snake_case keys. Beyond the public view it adds saas,
 * version, storage use, an upgradeable flag, topology and project counts. The final fields are
 * fixed by the builder or all-args constructor. The four fields with setters are not final, which
 * is what lets them be filled in later on the same object. The nested types are immutable Lombok
 * values.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.Value;
import org.jalrenor.mc.jpd.LocationDto;
import org.jalrenor.mc.license.LicenseType;

/**
 * Topology, projects and the two shared fields are set after mapping.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@ToString
@AllArgsConstructor
@Builder
public class JpdResponse {
    private final String id;
    private final String name;
    private final String url;
    private final String baseUrl;
    private final LocationDto location;
    private final JpdStatus status;
    private final List<Service> services;
    private final List<String> tags;
    private final List<License> licenses;
    /**
     * Explicit names keep the is_ prefix that Jackson would drop from Lombok's isSaas, isLocal,
     * isCold and isSharedWithAllProjects getters.
     */
    @JsonProperty("is_saas")
    private final boolean saas;
    @JsonProperty("is_local")
    private final boolean local;
    private final String version;
    private final StorageInfo storage;
    @JsonProperty("is_cold")
    private final boolean cold;
    private final String coldLink;
    private final LegacyServiceDescription legacy;
    /**
     * The builder can set these four as well; a later setter call simply replaces that value.
     */
    @Setter
    private String topology;
    @Setter
    private Projects projects;
    @Setter
    private Set<SharedProjects> sharedProjects;
    @Setter
    @JsonProperty("is_shared_with_all_projects")
    private boolean sharedWithAllProjects;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class JpdStatus {
        JpdStatusCode code;
        String message;
        List<String> warnings;
    }

    public enum JpdStatusCode {
        ONLINE, OFFLINE, PARTIAL, UNAUTHORIZED
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class Service {
        ServiceType type;
        ServiceStatus status;
    }

    public enum ServiceType {
        ARTIFACTORY, XRAY, DISTRIBUTION, PIPELINES, INSIGHT
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class ServiceStatus {
        ServiceStatusCode code;
    }

    public enum ServiceStatusCode {
        ONLINE, OFFLINE
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class License {
        String licenseHash;
        LicenseType type;
        boolean expired;
        String licensedTo;
        Date validThrough;
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class StorageInfo {
        /**
         * Used space travels as a string and is passed on as given, with no unit conversion here.
         */
        String usedSpace;
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class LegacyServiceDescription {
        boolean upgradeable;
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class Projects {
        /**
         * Plain ints, so an unset count is 0 rather than null.
         */
        int used;
        int allotted;
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class SharedProjects {
        /**
         * Key and name for each shared project, where the public response keeps only keys.
         */
        String projectKey;
        String projectName;
    }
}
