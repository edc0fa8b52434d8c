/*
 * Builds a repository that gets both a connection and an IdGenerator.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
public interface IdGeneratingRepositoryFactory<R extends Repository> {

    R create(Connection connection, IdGenerator idGenerator);
}
