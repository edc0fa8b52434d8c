/*
 * Checks that loadServicesAndUpdateStatus sets a Jpd's status from its service nodes and issues.
 * statusOf starts each case from a Jpd holding PREVIOUS, runs the helper and reads the status
 * back. One test shows that blocking issues win whatever their position in the list. The other
 * shows that, with no blocking issue, the known services' node states pick ONLINE, PARTIAL or
 * OFFLINE, and that non-blocking issues become warnings.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.OFFLINE;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.ONLINE;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.PARTIAL;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.UNAUTHORIZED;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jalrenor.mc.jpd.model.Jpd;
import org.junit.jupiter.api.Test;

class JpdFeatureServicesAndStatusHelperTest {

    /**
     * The previous status is UNAUTHORIZED with the message "before", so a case that leaves the
     * status untouched is easy to tell apart.
     */
    private static final Jpd.JpdStatus PREVIOUS = Jpd.JpdStatus.builder().code(UNAUTHORIZED).message("before").build();
    /**
     * One online Artifactory node, so in the first test only the issues can change the outcome.
     */
    private static final List<JpdServiceNode> ONLINE_NODES = List.of(node(ServiceType.ARTIFACTORY, ServiceNodeState.ONLINE));

    @Test
    void blockingIssuesDecideInFixedOrder() {
        // Blocking issue types from highest to lowest priority.
        List<JpdIssueType> order = List.of(JpdIssueType.UNREACHABLE_JPD, JpdIssueType.UNAUTHORIZED_JPD,
            JpdIssueType.NOT_A_JPD, JpdIssueType.INTERNAL_JPD_ERROR);
        for (int i = 0; i < order.size(); i++) {
            // Each round starts with two non-blocking issues and appends order[i..]. Reversing
            // puts the lower-priority ones first. For example, at i = 2 the list is
            // [INTERNAL_JPD_ERROR, NOT_A_JPD, SERVICE_ID_DUPLICATE, NO_LICENSE] and NOT_A_JPD must
            // win.
            List<JpdIssue> issues = new ArrayList<>(issues(JpdIssueType.NO_LICENSE, JpdIssueType.SERVICE_ID_DUPLICATE));
            order.subList(i, order.size()).forEach(type -> issues.add(issue(type)));
            Collections.reverse(issues);
            // Only UNAUTHORIZED_JPD maps to the UNAUTHORIZED code. The message is the issue's
            // message, which issue() sets to the type name, and warnings stay null.
            assertEquals(status(i == 1 ? UNAUTHORIZED : OFFLINE, order.get(i).name(), null), statusOf(ONLINE_NODES, issues));
        }
        // NO_LICENSE with SERVICE_ID_DUPLICATE gives OFFLINE with a fixed message, and only
        // SERVICE_ID_DUPLICATE is listed as a warning.
        assertEquals(status(OFFLINE, "Could not compute status details", List.of("SERVICE_ID_DUPLICATE")),
            statusOf(ONLINE_NODES, issues(JpdIssueType.NO_LICENSE, JpdIssueType.SERVICE_ID_DUPLICATE)));
    }

    @Test
    void servicesDecideWhenNoIssueBlocks() {
        List<JpdIssue> licenseIssue = issues(JpdIssueType.LICENSE_EXPIRED);
        // The two XRAY nodes share the service id "XRAY@1", one offline and one online. The status
        // is expected to be ONLINE, with LICENSE_EXPIRED carried only as a warning.
        assertEquals(status(ONLINE, JpdFeatureServicesAndStatusHelper.ALL_SERVICES_ARE_ONLINE_MESSAGE, List.of("LICENSE_EXPIRED")),
            statusOf(List.of(node(ServiceType.XRAY, ServiceNodeState.OFFLINE), node(ServiceType.XRAY, ServiceNodeState.ONLINE),
                node(ServiceType.ARTIFACTORY, ServiceNodeState.ONLINE)), licenseIssue));
        assertEquals(status(OFFLINE, "All services are offline", List.of()),
            statusOf(List.of(node(ServiceType.ARTIFACTORY, ServiceNodeState.OFFLINE), node(ServiceType.PIPELINES, ServiceNodeState.OFFLINE)), List.of()));
        // One offline service next to one online service gives PARTIAL.
        assertEquals(status(PARTIAL, "Some services are offline", List.of()),
            statusOf(List.of(node(ServiceType.INSIGHT_SERVER, ServiceNodeState.OFFLINE), node(ServiceType.DISTRIBUTION, ServiceNodeState.ONLINE)), List.of()));
        // no known service: the status stays as it was
        assertEquals(PREVIOUS, statusOf(List.of(), licenseIssue));
        // A list holding only an ACCESS node is treated like an empty list, so PREVIOUS is kept.
        assertEquals(PREVIOUS, statusOf(List.of(node(ServiceType.ACCESS, ServiceNodeState.ONLINE)), List.of()));
    }

    private static Jpd.JpdStatus statusOf(List<JpdServiceNode> nodes, List<JpdIssue> issues) {
        Jpd jpd = Jpd.builder().id(1L).status(PREVIOUS).build();
        JpdFeatureServicesAndStatusHelper.loadServicesAndUpdateStatus(nodes, issues, jpd);
        return jpd.getStatus();
    }

    /**
     * Builds the expected status. Equality covers code, message and warnings, so a null warning
     * list and an empty one differ.
     */
    private static Jpd.JpdStatus status(Jpd.JpdStatusCode code, String message, List<String> warnings) {
        return Jpd.JpdStatus.builder().code(code).message(message).warnings(warnings).build();
    }

    private static JpdServiceNode node(ServiceType type, ServiceNodeState state) {
        return JpdServiceNode.builder()
            .service(JpdServiceNode.Service.builder().serviceId(type + "@1").type(type).build())
            .serviceNode(JpdServiceNode.ServiceNode.builder().nodeId("n").state(state).build())
            .build();
    }

    private static JpdIssue issue(JpdIssueType type) {
        return JpdIssue.builder().type(type).message(type.name()).build();
    }

    /**
     * Each issue's message equals its type name.
     */
    private static List<JpdIssue> issues(JpdIssueType... types) {
        return Arrays.stream(types).map(JpdFeatureServicesAndStatusHelperTest::issue).toList();
    }
}
