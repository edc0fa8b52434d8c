/*
 * Gives mappers the raw string of a Version, passing null through as null.
 */
package org.jalrenor.mc.jpd.utils;

import org.jalrenor.primitives.Version;
import org.mapstruct.Mapper;

@Mapper
public interface JpdVersionMapper {

	default String map(final Version version) {
		if (version == null) {
			return null;
		}
		return version.getRawValue();
	}

}
