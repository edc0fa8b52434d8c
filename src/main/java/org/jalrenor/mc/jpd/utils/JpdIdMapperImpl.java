/*
 * Empty, because both interface methods are defaults.
 */
package org.jalrenor.mc.jpd.utils;

public class JpdIdMapperImpl implements JpdIdMapper {
}
