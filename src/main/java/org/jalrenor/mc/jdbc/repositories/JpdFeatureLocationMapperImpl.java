/*
 * Copies city name, country code, latitude and longitude field by field between JpdLocation and
 * Jpd.Location in both directions, returning null for a null input.
 */
package org.jalrenor.mc.jdbc.repositories;

public class JpdFeatureLocationMapperImpl implements JpdFeatureLocationMapper 
{

    public JpdLocation map(org.jalrenor.mc.jpd.model.Jpd.Location jpdLocation) {
        if ( jpdLocation == null ) {
            return null;
        }

        JpdLocation.JpdLocationBuilder jpdLocationBuilder = JpdLocation.builder();

        jpdLocationBuilder.cityName( jpdLocation.getCityName() );
        jpdLocationBuilder.countryCode( jpdLocation.getCountryCode() );
        jpdLocationBuilder.latitude( jpdLocation.getLatitude() );
        jpdLocationBuilder.longitude( jpdLocation.getLongitude() );

        return jpdLocationBuilder.build();
    }

    /**
     * Inverse of the method above, with the same four fields and the same null handling.
     */
    public org.jalrenor.mc.jpd.model.Jpd.Location map(JpdLocation jpdLocation) {
        if ( jpdLocation == null ) {
            return null;
        }

        org.jalrenor.mc.jpd.model.Jpd.Location.LocationBuilder location = org.jalrenor.mc.jpd.model.Jpd.Location.builder();

        location.cityName( jpdLocation.getCityName() );
        location.countryCode( jpdLocation.getCountryCode() );
        location.latitude( jpdLocation.getLatitude() );
        location.longitude( jpdLocation.getLongitude() );

        return location.build();
    }
}
