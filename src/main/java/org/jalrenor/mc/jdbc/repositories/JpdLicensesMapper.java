/*
 * Maps repository license rows to the license model with MapStruct: each single license has its
 * hash and node id fields renamed, and its type converted by the license type mapper. A collection
 * is folded into one JpdLicenses container. The ERROR policy makes MapStruct reject any target
 * property left unmapped.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Collection;

import javax.annotation.Nullable;

import org.jalrenor.mc.license.JpdLicenses;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR, uses = JpdFeatureLicenseTypeMapper.class)
interface JpdLicensesMapper {

    JpdLicensesMapper INSTANCE = Mappers.getMapper(JpdLicensesMapper.class);

    @Mappings({
            @Mapping(source = "licenseHash", target = "hash"),
            @Mapping(source = "nodeId", target = "artifactoryNodeId")
    })
    org.jalrenor.mc.license.JpdLicense map(JpdLicense license);

    /**
     * A null collection gives null and an empty one gives an empty JpdLicenses; each element goes
     * through the single-license map and is added in iteration order.
     */
    default JpdLicenses map(@Nullable Collection<JpdLicense> licenses) {
        if (licenses == null) {
            return null;
        }
        JpdLicenses jpdLicenses = new JpdLicenses();
        licenses.stream()
                .map(this::map)
                .forEach(jpdLicenses::addLicense);
        return jpdLicenses;
    }
}
