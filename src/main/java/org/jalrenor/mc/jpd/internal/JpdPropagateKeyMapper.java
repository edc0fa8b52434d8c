/*
 * MapStruct mapper turning one propagate-key request entry into a TrustedKey, reached through
 * INSTANCE.
 */
package org.jalrenor.mc.jpd.internal;

import org.jalrenor.mc.clients.key.TrustedKey;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * The ERROR policy fails generation if any TrustedKey property stays unmapped.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
public interface JpdPropagateKeyMapper {
    JpdPropagateKeyMapper INSTANCE = Mappers.getMapper(JpdPropagateKeyMapper.class);

    TrustedKey map(JpdPropagateKeysRequest.PropagateKeyRequest propagateKeyRequest);
}
