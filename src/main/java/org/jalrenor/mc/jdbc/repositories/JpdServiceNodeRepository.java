/*
 * Lists every node of every service registered for one JPD, with each row joining an
 * mc_service_node to its parent mc_service. Rows are ordered by service id and then node id, so
 * the nodes of one service sit together.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * Reads the service nodes of a JPD; the monitoring writes them.
 */
@RequiredArgsConstructor
public class JpdServiceNodeRepository implements Repository {

    @Language("SQL")
    private static final String FIND_BY_JPD_ID = "SELECT service.service_id, service.service_type, node.node_id, node.state " +
        "FROM mc_service service JOIN mc_service_node node ON node.service_id_ref = service.id " +
        "WHERE service.jpd_id_ref = ? ORDER BY service.id, node.id";

    private final Connection connection;

    public List<JpdServiceNode> findByJpdId(Long jpdId) {
        // service_type and state must spell an enum constant exactly. For an unknown or NULL
        // value, valueOf throws, and the whole list fails.
        return new JdbcOperations(connection).queryForList(FIND_BY_JPD_ID, SqlParameters.of(jpdId),
            (rs, rowNum, col) -> JpdServiceNode.builder()
                .service(JpdServiceNode.Service.builder()
                    .serviceId(rs.getString(col))
                    .type(ServiceType.valueOf(rs.getString(col + 1)))
                    .build())
                .serviceNode(JpdServiceNode.ServiceNode.builder()
                    .nodeId(rs.getString(col + 2))
                    .state(ServiceNodeState.valueOf(rs.getString(col + 3)))
                    .build())
                .build());
    }
}
