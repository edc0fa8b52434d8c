package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done on one connection, returning a result.
 */
@FunctionalInterface
public interface DatabaseJob<T> {

    T run(Connection connection) throws SQLException, RepositoryException;
}
