package org.jalrenor.mc.events;

/**
 * Published whenever the set of JPDs or their stored data changed.
 */
public enum JpdsChanged {
    INSTANCE
}
