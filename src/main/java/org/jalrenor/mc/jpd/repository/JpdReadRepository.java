package org.jalrenor.mc.jpd.repository;

import java.util.List;
import java.util.Optional;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;
import org.jvnet.hk2.annotations.Contract;

/**
 * Read access to JPDs.
 */
@Contract
public interface JpdReadRepository {

  /**
   * Get all the {@link Jpd}s.
   */
  List<Jpd> findAll();

  /**
   * Get a {@link Jpd} according to id.
   *
   * @param jpdId jpdId
   * @return JPD matching jpdId, or empty if jpdId is not present
   */
  Optional<Jpd> findByJpdId(JpdId jpdId);

  /**
   * Returns whether a JPD with this id is stored.
   */
  boolean exists(JpdId jpdId);

  /**
   * Throws an exception if hash, name or url exists in the db
   *
   * @param jpd the jpd
   */
  void checkJpdHashAndNameAndUrl(Jpd jpd);

  /**
   * Retrieves the services from a JPD instance and updates the status and version of the JPD.
   *
   * @param jpd jpd
   */
  void loadServicesAndUpdateStatusAndVersion(Jpd jpd);

  /**
   * Search for JPDs according to various filter parameters.
   *
   * @param name    search criteria for name of JPD
   * @param tag     search criteria for tag of JPD
   * @param url     search criteria for url of JPD
   * @return JPDs matching the search criteria
   */
  List<Jpd> search(String name, String tag, String url);

  /**
   * Returns whether a lifecycle link is stored for the given JPD.
   */
  boolean existsJpdLifeCycleLink(Jpd jpd);
}
