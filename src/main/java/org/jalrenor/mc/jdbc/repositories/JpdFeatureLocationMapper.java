/*
 * Maps between the repository JpdLocation and the model Jpd.Location, and the reverse direction
 * reuses the inverse of the forward configuration.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;

@Mapper
public interface JpdFeatureLocationMapper {

    JpdLocation map(org.jalrenor.mc.jpd.model.Jpd.Location jpdLocation);

    @InheritInverseConfiguration
    org.jalrenor.mc.jpd.model.Jpd.Location map(JpdLocation jpdLocation);
}
