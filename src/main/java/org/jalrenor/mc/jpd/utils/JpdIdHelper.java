/*
 * Parses a raw JPD id string and turns an invalid id into an HTTP 400 BadRequestException that
 * keeps the original message and cause.
 */
package org.jalrenor.mc.jpd.utils;

import jakarta.ws.rs.BadRequestException;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.InvalidJpdIdException;
import org.jalrenor.primitives.JpdId;

@UtilityClass
public final class JpdIdHelper {

	public static JpdId requireValidJpdId(final String jpdId) {
		try {
			return JpdId.of(jpdId);
		} catch (InvalidJpdIdException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

}
