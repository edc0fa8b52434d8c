/*
 * Implements the mapper by filling the domain Jpd builder: it copies id, location, name, hash,
 * saas and legacy from the row, sets local from the argument, and runs setBaseUrl before build so
 * that url and baseUrl are present. A null row yields null.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.mapstruct.factory.Mappers;

class JpdFeatureResponseMapperImpl implements JpdFeatureResponseMapper {

    /**
     * The location mapper is fetched once per mapper instance and used for every jpdLocation.
     */
    private final JpdFeatureLocationMapper jpdFeatureLocationMapper = Mappers.getMapper(JpdFeatureLocationMapper.class);

    @Override
    public org.jalrenor.mc.jpd.model.Jpd map(Jpd jpd, boolean local) throws InvalidJpdBaseUrlException {
        if ( jpd == null ) {
            return null;
        }

        org.jalrenor.mc.jpd.model.Jpd.JpdBuilder jpdBuilder = org.jalrenor.mc.jpd.model.Jpd.builder();

        if ( jpd != null ) {
            jpdBuilder.id( jpd.getJpdId() );
            jpdBuilder.location( jpdFeatureLocationMapper.map( jpd.getJpdLocation() ) );
            jpdBuilder.name( jpd.getName() );
            jpdBuilder.hash( mapHash( jpd.getHash() ) );
            jpdBuilder.saas( jpd.getSaas() );
            jpdBuilder.legacy( jpd.isLegacy() );
        }
        jpdBuilder.local( local );
        // Runs on the builder before build; if the URL is invalid, the exception propagates and no
        // model is returned.
        setBaseUrl( jpdBuilder, jpd );

        return jpdBuilder.build();
    }
}
