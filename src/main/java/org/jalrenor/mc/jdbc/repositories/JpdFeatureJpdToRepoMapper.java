/*
 * Declares the MapStruct mapping from the model Jpd to the repository Jpd, delegating location and
 * URL conversion to the listed mappers. Under the ERROR policy, any target property that is
 * neither mapped nor ignored fails the build.
 */
package org.jalrenor.mc.jdbc.repositories;

import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR,
        uses={ JpdFeatureLocationMapper.class, JpdBaseUrlMapper.class}
)
interface JpdFeatureJpdToRepoMapper {

    @Mappings({
            @Mapping(source = "jpd.location", target = "jpdLocation"),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "jpdId", ignore = true),
            @Mapping(target = "registrationTime", ignore = true)
    })
    Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd);

    // Works like the one-argument mapping, but fills jpdId from the given id through map(JpdId).
    @Mappings({
            @Mapping(source = "jpd.location", target = "jpdLocation"),
            @Mapping(source = "jpdId", target = "jpdId"),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "registrationTime", ignore = true)
    })
    Jpd map(org.jalrenor.mc.jpd.model.Jpd jpd, JpdId jpdId);

    // Stores the id's key and dereferences the argument, so it expects a non-null id.
    default Long map(JpdId jpdId) {
        return jpdId.getKey();
    }

    default String map(JpdHash hash) {
        return hash.getValue();
    }
}
