/*
 * Immutable JSON request body for creating or changing a JPD, read with snake_case property names.
 */
package org.jalrenor.mc.jpd.ui.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

import org.jalrenor.mc.jpd.HasCredentials;
import org.jalrenor.mc.jpd.LocationDto;

/**
 * Request body DTO for a JPD.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder(toBuilder = true)
public class JpdRequest implements HasCredentials{

  String name;

  String url;

  LocationDto location;

  Set<String> sharedProjects;

  /**
   * Pins the JSON key so it keeps the is_ prefix instead of following the accessor name.
   */
  @JsonProperty("is_shared_with_all_projects")
  boolean isSharedWithAllProjects;

  /**
   * Kept out of toString output together with password.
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
