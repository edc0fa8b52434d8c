/*
 * Loads the entitlements of many JPDs with one IN query and groups them into a set per JPD.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jalrenor.primitives.JpdId;

/**
 * Reads the entitlements of JPDs.
 */
@RequiredArgsConstructor
public class JpdEntitlementsRepository implements Repository {

    @Language("SQL")
    private static final String FIND = "SELECT jpd_id_ref, entitlement FROM mc_jpd_entitlement WHERE jpd_id_ref IN (%s)";

    private final Connection connection;

    /**
     * @return the entitlements by JPD; a JPD without any has no entry
     */
    public Map<JpdId, Set<String>> getEntitlements(List<JpdId> jpdIds) {
        // An empty list returns early, since IN () is not valid SQL.
        if (jpdIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only placeholders are formatted in; e.g. three ids give IN (?, ?, ?), and the keys are
        // bound in list order.
        String sql = String.format(FIND, String.join(", ", Collections.nCopies(jpdIds.size(), "?")));
        return new JdbcOperations(connection).query(sql, SqlParameters.of(jpdIds.stream().map(JpdId::getKey).toArray()), rs -> {
            Map<JpdId, Set<String>> entitlements = new HashMap<>();
            while (rs.next()) {
                // Repeated rows for the same pair collapse in the set; neither the map nor the
                // sets keep an order.
                entitlements.computeIfAbsent(JpdId.of(rs.getLong(1)), id -> new HashSet<>()).add(rs.getString(2));
            }
            return entitlements;
        });
    }
}
