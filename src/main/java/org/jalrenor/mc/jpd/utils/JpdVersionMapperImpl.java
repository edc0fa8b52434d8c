/*
 * Empty, because the interface's only method is a default.
 */
package org.jalrenor.mc.jpd.utils;

public class JpdVersionMapperImpl implements JpdVersionMapper {
}
