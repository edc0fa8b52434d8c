/*
 * Needs no body, since the interface's only method is a default.
 */
package org.jalrenor.mc.jpd.utils;

public class JpdBaseUrlMapperImpl implements JpdBaseUrlMapper {
}
