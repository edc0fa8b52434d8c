package org.jalrenor.mc.clients.lifecycle;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;

/**
 * A deployment's lifecycle link: whether its storage is warm or cold, and the service it is
 * linked with.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LifecycleLinkResult {

    StorageType storageType;
    String serviceId;

    public enum StorageType {
        WARM,
        COLD
    }
}
