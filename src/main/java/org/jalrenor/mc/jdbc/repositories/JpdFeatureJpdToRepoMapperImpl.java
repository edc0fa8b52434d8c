/*
 * Implements the Jpd mapping. Name, saas and legacy are copied directly, while location, URL and
 * hash are converted through the two helper mappers and the interface's default methods. Neither
 * map method sets id or registrationTime, and only the two-argument one sets jpdId.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.factory.Mappers;

class JpdFeatureJpdToRepoMapperImpl implements JpdFeatureJpdToRepoMapper 
{
    /**
     * Both helper mappers are obtained once through MapStruct's Mappers.getMapper and held for
     * this mapper's lifetime.
     */
    private final JpdFeatureLocationMapper jpdFeatureLocationMapper = Mappers.getMapper( JpdFeatureLocationMapper.class );
    private final JpdBaseUrlMapper jpdBaseUrlMapper = Mappers.getMapper( JpdBaseUrlMapper.class );

    public Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd) {
        if ( jpd == null ) {
            return null;
        }

        Jpd.JpdBuilder jpdBuilder = Jpd.builder();

        jpdBuilder.jpdLocation( jpdFeatureLocationMapper.map( jpd.getLocation() ) );
        jpdBuilder.name( jpd.getName() );
        jpdBuilder.url( jpdBaseUrlMapper.map(jpd.getUrl()) );
        jpdBuilder.hash( map( jpd.getHash() ) );
        jpdBuilder.saas( jpd.getSaas() );
        jpdBuilder.legacy( jpd.isLegacy() );

        return jpdBuilder.build();
    }

    public Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd, JpdId jpdId) {
        // Returns null only when both arguments are null. With a null jpd, the result carries just
        // the jpdId.
        if ( jpd == null && jpdId == null ) {
            return null;
        }

        Jpd.JpdBuilder jpdBuilder = Jpd.builder();

        if ( jpd != null ) {
            jpdBuilder.jpdLocation( jpdFeatureLocationMapper.map( jpd.getLocation() ) );
            jpdBuilder.name( jpd.getName() );
            jpdBuilder.url( jpdBaseUrlMapper.map(jpd.getUrl()) );
            jpdBuilder.hash( map( jpd.getHash() ) );
            jpdBuilder.saas( jpd.getSaas() );
            jpdBuilder.legacy( jpd.isLegacy() );
        }
        jpdBuilder.jpdId( map( jpdId ) );

        return jpdBuilder.build();
    }
}
