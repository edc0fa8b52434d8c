/*
 * JSON form of a location; snake_case naming maps cityName to city_name and countryCode to
 * country_code, for example.
 */
package org.jalrenor.mc.jpd;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
public class LocationDto {
    String cityName;
    String countryCode;
    Double latitude;
    Double longitude;
}
