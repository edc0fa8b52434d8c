/*
 * Immutable JPD location whose four values come from nullable mc_jpd columns.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JpdLocation {

    String cityName;
    String countryCode;
    Double latitude;
    Double longitude;
}
