/*
 * Looks up the used storage space of one JPD in mc_jpd_storage, using a connection that the caller
 * supplies and that this class never closes.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jalrenor.mc.jpd.model.Jpd;

@AllArgsConstructor
public class JpdFeatureStorageInfoRepository implements Repository {
    @Language("SQL")
    private static final String FIND_BY_JPD_QUERY = "SELECT used_space FROM mc_jpd_storage WHERE jpd_id_ref = ?";

    private final Connection connection;

    /**
     * Reads the first column as a string into StorageInfo. The Optional is empty when
     * queryForObject returns null.
     */
    public Optional<Jpd.StorageInfo> findByJpdId(Long jpdId) {
        JdbcOperations operations = new JdbcOperations(connection);
        return Optional.ofNullable(operations.queryForObject(
                FIND_BY_JPD_QUERY,
                SqlParameters.of(jpdId),
                (rs, rowNum, startCol) ->
                        Jpd.StorageInfo.builder()
                                .usedSpace(rs.getString(1))
                                .build()
        ));
    }
}
