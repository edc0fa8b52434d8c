/*
 * Lists one JPD's license rows, matched on jpd_ref, in id order, converting the stored expiry
 * number through SqlTypeConverter.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Reads the licenses of a JPD; the monitoring writes them.
 */
@RequiredArgsConstructor
public class JpdLicenseRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_JPD_ID = "SELECT license_type, license_valid_through, license_to, node_id, license_hash " +
        "FROM mc_jpd_license WHERE jpd_ref = ? ORDER BY id";

    private final Connection connection;

    public List<JpdLicense> findByJpdId(Long jpdId) {
        return new JdbcOperations(connection).queryForList(FIND_BY_JPD_ID, SqlParameters.of(jpdId), (rs, rowNum, col) -> {
            // getObject keeps SQL NULL as null, where getLong would give 0, so a missing expiry
            // stays null instead of being parsed.
            Long validThrough = rs.getObject(col + 1, Long.class);
            // Columns are read by offset from col in SELECT order: type, expiry, licensee, node,
            // hash.
            return JpdLicense.builder()
                .type(LicenseType.valueOf(rs.getString(col)))
                .validThrough(validThrough == null ? null : SqlTypeConverter.parseDate(validThrough))
                .licensedTo(rs.getString(col + 2))
                .nodeId(rs.getString(col + 3))
                .licenseHash(rs.getString(col + 4))
                .build();
        });
    }
}
