/*
 * Gives MapStruct mappers the string form of a JPD id, from either a Long or a JpdId.
 */
package org.jalrenor.mc.jpd.utils;

import java.util.Optional;

import javax.annotation.Nullable;

import org.jalrenor.primitives.JpdId;
import org.mapstruct.Mapper;

@Mapper
public interface JpdIdMapper {

	/**
	 * Null throws IllegalStateException; otherwise the Long is wrapped as a JpdId and that JpdId's
	 * value is returned.
	 */
	default String map(@Nullable final Long jpdId) {
		return Optional.ofNullable(jpdId)
			.map(JpdId::of)
			.map(JpdId::getValue)
			.orElseThrow(() -> new IllegalStateException("Jpd has no jpd-id."));
	}

	/**
	 * Unlike the Long overload, null maps to null here.
	 */
	default String map(@Nullable final JpdId jpdId) {
		return Optional.ofNullable(jpdId).map(JpdId::getValue).orElse(null);
	}

}
