/*
 * Mutable domain JPD with Lombok accessors. toBuilder starts a builder from an existing instance,
 * so a changed copy can be made. The nested value types hold the location, status, services,
 * project counts, storage and cold-link data.
 */
package org.jalrenor.mc.jpd.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.license.JpdLicenses;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;

/**
 * The domain JPD. id is the JpdId key; services, tags and licenses start empty.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Jpd {

    private Long id;
    private Location location;
    private String name;
    private JpdHash hash;
    /**
     * Boxed, so it can be null, unlike the primitive legacy and local.
     */
    private Boolean saas;
    private boolean legacy;
    private boolean local;
    private JpdStatus status;
    @Builder.Default
    private List<Service> services = new ArrayList<>();
    @Builder.Default
    private List<String> tags = new ArrayList<>();
    @Builder.Default
    private JpdLicenses licenses = new JpdLicenses();
    private JpdBaseUrl url;
    private Version version;
    private Projects projects;
    private StorageInfo storage;
    private String baseUrl;
    private boolean cold;
    private JpdId coldLink;
    private Set<String> sharedWithProjects;
    private boolean sharedWithAllProjects;

    @Value
    @Builder
    public static class Location {
        String cityName;
        String countryCode;
        Double latitude;
        Double longitude;
    }

    @Value
    @Builder
    public static class JpdStatus {
        JpdStatusCode code;
        String message;
        /**
         * The builder leaves warnings null unless it is set.
         */
        List<String> warnings;
    }

    public enum JpdStatusCode {
        ONLINE, OFFLINE, PARTIAL, UNAUTHORIZED
    }

    @Value
    @Builder
    public static class Service {
        ServiceType type;
        ServiceStatus status;
    }

    /**
     * Declaration order is the order services are listed in.
     */
    public enum ServiceType {
        ARTIFACTORY, XRAY, DISTRIBUTION, PIPELINES, INSIGHT
    }

    @Value
    @Builder
    public static class ServiceStatus {
        ServiceStatusCode code;
    }

    public enum ServiceStatusCode {
        ONLINE, OFFLINE
    }

    @Value
    @Builder
    public static class Projects {
        /**
         * Primitives, so a builder that leaves them unset yields 0 for both.
         */
        int used;
        int allotted;
    }

    @Value
    @Builder
    public static class StorageInfo {
        String usedSpace;
    }

    @Value
    @Builder
    public static class LifecycleLinkDto {
        /**
         * Carries the same pair as the cold and coldLink fields of Jpd.
         */
        boolean cold;
        JpdId coldLink;
    }
}
