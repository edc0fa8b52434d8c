package org.jalrenor.mc.jpd.repository;

import java.util.Map;

import org.jalrenor.primitives.JpdId;
import org.jvnet.hk2.annotations.Contract;

/**
 * Repository for JPD topologies.
 */
@Contract
public interface JpdTopologyRepository {

  /**
   * Get the topology of every JPD, by JPD ID.
   */
  Map<JpdId, String> findAll();
}
