/*
 * Immutable public API request body for a JPD, bound to snake_case JSON keys; Lombok makes every
 * field private final with a getter, and toBuilder copies an instance so that single fields can be
 * changed.
 */
package org.jalrenor.mc.jpd.pub.v1;

import java.util.List;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import javax.annotation.Nullable;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import org.jalrenor.mc.jpd.HasCredentials;
import org.jalrenor.mc.jpd.LocationDto;

/**
 * Request body of the public API for a JPD; tags are attached with it.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder(toBuilder = true)
public class JpdRequest implements HasCredentials {

    String name;

    String url;

    LocationDto location;

    List<String> tags;

    /**
     * Left out of the generated toString, as password is, so printing a request does not show the
     * secret; username stays in.
     */
    @Nullable
    @ToString.Exclude
    String token;

    @Nullable
    String username;

    @Nullable
    @ToString.Exclude
    String password;
}
