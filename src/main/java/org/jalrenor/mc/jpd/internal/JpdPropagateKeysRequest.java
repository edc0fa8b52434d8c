/*
 * Immutable key-propagation request read as snake_case JSON, so each listed key must carry a
 * non-blank alias and public_key.
 */
package org.jalrenor.mc.jpd.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JpdPropagateKeysRequest {
    @Valid
    List<PropagateKeyRequest> keys;

    @Value
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class PropagateKeyRequest {
        @NotBlank String alias;
        @NotBlank String publicKey;
    }
}
