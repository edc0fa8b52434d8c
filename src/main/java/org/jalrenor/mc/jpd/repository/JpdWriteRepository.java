package org.jalrenor.mc.jpd.repository;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;

/**
 * Write access to JPDs.
 */
public interface JpdWriteRepository {

  /**
   * Adds a JPD.
   *
   * @param jpd the JPD to be added
   */
  void addJpd(Jpd jpd);

  /**
   * Removes a JPD.
   *
   * @param jpdId The ID of the JPD to be removed
   */
  void deleteByJpdId(JpdId jpdId);

  /**
   * Updates a JPD.
   *
   * @param jpd the new version of the JPD
   */
  void updateJpd(Jpd jpd);

  /**
   * Updates the JPD and removes tokens. oldUrl is the base URL the JPD had before this update.
   */
  void updateJpdAndRemoveTokens(JpdBaseUrl oldUrl, Jpd jpd);

  /**
   * Replaces the lifecycle link of a JPD.
   *
   * @param jpdId The ID of the JPD
   * @param lifecycleLinkResult the new lifecycle link
   */
  void replaceJpdLifeCycleLink(JpdId jpdId, LifecycleLinkResult lifecycleLinkResult);
}
