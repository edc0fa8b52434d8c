package org.jalrenor.primitives;

/**
 * Supplies the id of the home JPD.
 */
@FunctionalInterface
public interface JpdIdSupplier {

    JpdId get();
}
