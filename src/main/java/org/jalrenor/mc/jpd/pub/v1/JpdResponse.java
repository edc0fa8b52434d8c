/*
 * Immutable public API view of one JPD, serialized with snake_case keys. It carries identity and
 * address, overall status with warnings, per-service status, tags, licenses, a cold-storage link
 * and project sharing. The nested status, service and license types are values with their own
 * builders, and the enums fix the allowed codes.
 */
package org.jalrenor.mc.jpd.pub.v1;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;
import org.jalrenor.mc.jpd.LocationDto;
import org.jalrenor.mc.license.LicenseType;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
public class JpdResponse {
    String id;
    String name;
    String url;
    String baseUrl;
    LocationDto location;
    JpdStatus status;
    /**
     * Lombok names this getter isLocal, and Jackson would write it as "local"; the explicit name
     * keeps the is_ prefix, as is_cold and is_shared_with_all_projects do.
     */
    @JsonProperty("is_local")
    boolean local;
    List<Service> services;
    List<String> tags;
    List<License> licenses;
    @JsonProperty("is_cold")
    boolean cold;
    String coldLink;
    /**
     * Plain project keys here, while the UI response carries key and name pairs.
     */
    Set<String> sharedProjects;
    @JsonProperty("is_shared_with_all_projects")
    boolean sharedWithAllProjects;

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
}
