package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs jobs on a fresh connection from a DataSource. Outside a transaction the connection
 * autocommits. In a transaction any failure rolls back; a RepositoryException (or an SQLException
 * whose state maps to one) then goes to the job's failure handler. Whatever is not handled leaves
 * as UnrecoverableRepositoryException; exceptions thrown by the handler itself leave unchanged.
 */
@Slf4j
public class DatabaseJobRunner {

    public <T> T runJob(DataSource dataSource, DatabaseJob<T> job) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(true);
            return job.run(connection);
        } catch (SQLException | RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    public void runJob(DataSource dataSource, DatabaseWriteJob job) {
        run(dataSource, job, false);
    }

    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        run(dataSource, job, true);
    }

    private void run(DataSource dataSource, DatabaseWriteJob job, boolean inTransaction) {
        RepositoryException failure;
        try (Connection connection = dataSource.getConnection()) {
            failure = runOn(connection, job, inTransaction);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
        if (failure == null) {
            return;
        }
        // Called after the rollback and outside every catch, so what it throws leaves unchanged.
        if (job.getFailureHandler().handle(failure)) {
            log.debug("Job '{}' failed, handled: {}", job.getName(), failure.getMessage());
            return;
        }
        throw new UnrecoverableRepositoryException(failure);
    }

    /**
     * @return the failure for the handler, or null on success
     */
    private RepositoryException runOn(Connection connection, DatabaseWriteJob job, boolean inTransaction)
        throws SQLException {
        connection.setAutoCommit(!inTransaction);
        try {
            job.getMain().run(connection);
            if (inTransaction) {
                connection.commit();
            }
            log.debug("Job '{}' done", job.getName());
            return null;
        } catch (RepositoryException e) {
            rollback(connection, inTransaction);
            return e;
        } catch (SQLException e) {
            rollback(connection, inTransaction);
            RepositoryException translated = JdbcOperations.translate(e);
            if (translated == null) {
                throw e;
            }
            return translated;
        } catch (RuntimeException | Error e) {
            rollback(connection, inTransaction);
            throw e;
        } finally {
            if (inTransaction && !connection.isClosed()) {
                connection.setAutoCommit(true);
            }
        }
    }

    private static void rollback(Connection connection, boolean inTransaction) {
        if (!inTransaction) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException e) {
            log.warn("Rollback failed", e);
        }
    }
}
