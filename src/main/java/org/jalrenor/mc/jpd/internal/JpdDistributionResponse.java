/*
 * Immutable JSON view of one JPD distribution entry, written with snake_case property names, e.g.
 * artServiceId becomes art_service_id; the nested location and the registration method enum follow
 * the same wire format, and Lombok supplies getters and a builder.
 */
package org.jalrenor.mc.jpd.internal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@SuppressWarnings("unused")
@Builder
public class JpdDistributionResponse {
    String id;
    String name;
    String url;
    @Nullable
    String baseUrl;
    String artServiceId;
    String licenseType;
    LicenseStatus licenseStatus;
    /**
     * The explicit name keeps the is_ prefix, which the naming strategy alone would not give for a
     * boolean field named edge.
     */
    @JsonProperty("is_edge")
    boolean edge;
    @JsonProperty("is_local")
    boolean local;
    String artVersion;
    JpdLocation location;
    @Nullable
    String customData;
    Set<String> entitlements;
    RegistrationMethod registrationMethod;
    @JsonProperty("is_saas")
    boolean saas;

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @Value
    @Builder
    public static class JpdLocation {
        String city;
        String countryCode;
        double latitude;
        double longitude;
    }

    public enum RegistrationMethod {
        BASIC, JOIN_KEY, TOKEN;

        /**
         * Constants are written as lowercase names, e.g. JOIN_KEY is serialized as join_key.
         */
        @JsonValue
        public String toJson() {
            return name().toLowerCase();
        }
    }
}
