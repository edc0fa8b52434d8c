/*
 * Reads and rewrites the lifecycle link of one JPD on a connection supplied by the caller.
 * findByJpdId returns the storage type and the id of the JPD that owns the cold link service.
 * replace swaps the stored link by deleting and then inserting.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.jpd.model.Jpd.LifecycleLinkDto;
import org.jalrenor.primitives.JpdId;

@RequiredArgsConstructor
public class JpdFeatureLifecycleLinkRepository implements Repository {

    /**
     * The left join resolves cold_link_service_id to the owning JPD's id. That id stays NULL when
     * no service id is stored or no service matches.
     */
    @Language("SQL")
    private static final String FIND_BY_JPD_QUERY = "SELECT link.storage_type, service.jpd_id_ref FROM mc_jpd_lifecycle_link " +
            "link LEFT JOIN mc_service service ON link.cold_link_service_id = service.service_id " +
            "WHERE link.jpd_id_ref = ?";
    @Language("SQL")
    private static final String DELETE_QUERY = "DELETE FROM mc_jpd_lifecycle_link WHERE jpd_id_ref = ?";
    @Language("SQL")
    private static final String INSERT_QUERY = "INSERT INTO mc_jpd_lifecycle_link " +
            "(jpd_id_ref, storage_type, cold_link_service_id) " +
            "VALUES (?, ?, ?)";

    private final Connection connection;

    /**
     * A null result from queryForObject becomes an empty Optional.
     */
    public Optional<LifecycleLinkDto> findByJpdId(Long jpdId) {
        JdbcOperations operations = new JdbcOperations(connection);
        LifecycleLinkDto dto = operations.queryForObject(FIND_BY_JPD_QUERY, SqlParameters.of(jpdId),
                new LifecycleLinkRowMapper());
        return Optional.ofNullable(dto);
    }

    /**
     * Delete and insert run on the same connection, so whether they commit together depends on the
     * caller's transaction. Integrity and write failures are rethrown as IllegalStateException,
     * while duplicate key and deadlock exceptions pass through.
     */
    public void replace(JpdId jpdId, LifecycleLinkResult lifecycleLinkResult) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            jdbcOperations.deleteMany(DELETE_QUERY, SqlParameters.of(jpdId.getKey()));
            jdbcOperations.insertOne(INSERT_QUERY, SqlParameters.of(jpdId.getKey(), lifecycleLinkResult.getStorageType().toString(),
                    lifecycleLinkResult.getServiceId()
            ));
        } catch(IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads columns by position, matching the SELECT order of storage_type then jpd_id_ref.
     * Example: ('WARM', 17) gives cold=false and coldLink 17; ('COLD', NULL) gives cold=true with
     * no link; ('COLD', 17) throws.
     */
    static final class LifecycleLinkRowMapper implements RowMapper<LifecycleLinkDto> {

        @Override
        public LifecycleLinkDto mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            LifecycleLinkDto.LifecycleLinkDtoBuilder builder = LifecycleLinkDto.builder();
            boolean cold = LifecycleLinkResult.StorageType.COLD.toString().equals(rs.getString(1));
            builder.cold(cold);
            long coldLinkJpdId = rs.getLong(2);
            // getLong returns 0 for SQL NULL, so wasNull tells whether a link exists
            if (!rs.wasNull()) {
                if (cold) {
                    throw new UnrecoverableRepositoryException("Cold instances should not have link.");
                }
                builder.coldLink(JpdId.of(coldLinkJpdId));
            }
            return builder.build();
        }
    }
}
