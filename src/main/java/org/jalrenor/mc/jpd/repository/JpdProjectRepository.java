package org.jalrenor.mc.jpd.repository;

import java.util.Map;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;

/**
 * Repository for {@link Jpd#getProjects()}.
 */
public interface JpdProjectRepository {

  /**
   * Read <em>all</em> JPD's stored project usage data.
   */
  Map<JpdId, Jpd.Projects> findAll();
}
