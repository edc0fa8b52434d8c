/*
 * One upload result per JPD and key, serialized in snake_case as jpd_id, name, key_alias, status
 * and message.
 */
package org.jalrenor.mc.jpd.internal;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class JpdPropagateKeysResponse {

    String jpdId;
    String name;
    String keyAlias;
    PropagateKeyStatus status;
    String message;
}
