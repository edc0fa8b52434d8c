package org.jalrenor.mc.jpd.internal;

import java.util.List;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;

/**
 * The overall status of a key propagation, with one detail per JPD and key.
 */
@Builder
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class JpdPropagateKeysFullResponse {

    List<JpdPropagateKeysResponse> details;
    PropagateKeyStatus status;
}
