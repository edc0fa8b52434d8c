/*
 * Pairing-token request body; snake_case maps service_type and use_case, and both are kept as
 * plain strings.
 */
package org.jalrenor.mc.jpd.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProxyPairingTokenRequest {
    String serviceType;
    String useCase;
}
