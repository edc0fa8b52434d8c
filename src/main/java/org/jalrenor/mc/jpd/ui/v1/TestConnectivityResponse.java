/*
 * Immutable snake_case answer of a connectivity test: SUCCESS or FAILURE plus a message.
 */
package org.jalrenor.mc.jpd.ui.v1;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
public class TestConnectivityResponse {
    Status status;
    String message;

    public enum Status {
        SUCCESS, FAILURE
    }
}
