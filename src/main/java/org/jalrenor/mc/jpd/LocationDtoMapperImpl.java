/*
 * Implements LocationDtoMapper by copying city name, country code, latitude and longitude through
 * each target type's builder, in both directions.
 */
package org.jalrenor.mc.jpd;

import org.jalrenor.mc.jpd.model.Jpd;

public class LocationDtoMapperImpl implements LocationDtoMapper {

    @Override
    public LocationDto map(Jpd.Location jpdLocation) {
        // A null source maps to null rather than to an empty location, so callers must handle a
        // missing value.
        if ( jpdLocation == null ) {
            return null;
        }

        LocationDto.LocationDtoBuilder locationDto = LocationDto.builder();

        locationDto.cityName( jpdLocation.getCityName() );
        locationDto.countryCode( jpdLocation.getCountryCode() );
        locationDto.latitude( jpdLocation.getLatitude() );
        locationDto.longitude( jpdLocation.getLongitude() );

        return locationDto.build();
    }

    @Override
    public Jpd.Location map(LocationDto jpdLocation) {
        if ( jpdLocation == null ) {
            return null;
        }

        Jpd.Location.LocationBuilder location = Jpd.Location.builder();

        location.cityName( jpdLocation.getCityName() );
        location.countryCode( jpdLocation.getCountryCode() );
        location.latitude( jpdLocation.getLatitude() );
        location.longitude( jpdLocation.getLongitude() );

        return location.build();
    }
}
