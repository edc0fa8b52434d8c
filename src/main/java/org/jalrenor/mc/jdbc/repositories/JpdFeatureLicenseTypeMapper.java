/*
 * Maps the repository LicenseType to the license package's LicenseType, exposed through a shared
 * INSTANCE.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
interface JpdFeatureLicenseTypeMapper {

    JpdFeatureLicenseTypeMapper INSTANCE = Mappers.getMapper(JpdFeatureLicenseTypeMapper.class);

    org.jalrenor.mc.license.LicenseType map(LicenseType type);
}
