/*
 * Declares a single lookup that returns all distributions as a list.
 */
package org.jalrenor.mc.jpd.internal;

import java.util.List;

public interface JpdDistributionRepository {

    List<JpdDistribution> findAll();
}
