/*
 * Builds a repository bound to a connection the caller supplies.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface RepositoryFactory<R extends Repository> {

    R create(Connection connection);
}
