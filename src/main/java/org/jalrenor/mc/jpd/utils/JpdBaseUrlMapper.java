/*
 * Gives mappers the raw string of a JpdBaseUrl; a null URL throws NullPointerException.
 */
package org.jalrenor.mc.jpd.utils;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.mapstruct.Mapper;

@Mapper
public interface JpdBaseUrlMapper {

	default String map(final JpdBaseUrl jpdBaseUrl) {
		return jpdBaseUrl.getRawValue();
	}

}
