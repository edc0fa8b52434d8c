/*
 * Immutable snake_case answer about the server found at an address, or about a failed connection,
 * with a message; the enum fixes the three outcomes.
 */
package org.jalrenor.mc.jpd.ui.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
public class ServerDetailsResponse {
    ServiceType serviceType;
    String message;

    public enum ServiceType {
        PLATFORM, LEGACY_SERVICE_UNKNOWN_VERSION, CONNECTION_FAILED
    }
}
