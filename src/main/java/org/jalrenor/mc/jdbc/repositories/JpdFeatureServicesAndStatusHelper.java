/*
 * Rebuilds a Jpd's service list from its service nodes, then derives the Jpd's overall status from
 * its issues and those rebuilt services. loadServicesAndUpdateStatus calls loadServices before
 * computeJpdStatus. The order matters because computeJpdStatus reads jpd.getServices(), which
 * loadServices has just replaced. Node states are folded per service type, and any ONLINE node
 * makes its service ONLINE. Some issue types decide the status outright, before the services are
 * looked at.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.OFFLINE;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.ONLINE;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.PARTIAL;
import static org.jalrenor.mc.jpd.model.Jpd.JpdStatusCode.UNAUTHORIZED;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.primitives.JpdId;

@UtilityClass
@Slf4j
public class JpdFeatureServicesAndStatusHelper {
    public static final String ALL_SERVICES_ARE_ONLINE_MESSAGE = "All services are online";

    /**
     * Both steps mutate the given jpd in place; running computeJpdStatus first would judge the
     * stale service list.
     */
    static void loadServicesAndUpdateStatus(Collection<JpdServiceNode> jpdServiceNodes, Collection<JpdIssue> jpdIssues, Jpd jpd) {
        log.debug("Initializing services of {}", JpdId.of(jpd.getId()));
        loadServices(jpdServiceNodes, jpd);
        log.debug("Computing new status of {}...", JpdId.of(jpd.getId()));
        computeJpdStatus(jpdIssues, jpd);
        log.debug("Status of {} is now: {}", JpdId.of(jpd.getId()), jpd.getStatus());
    }

    static void loadServices(Collection<JpdServiceNode> jpdServiceNodes, Jpd jpd) {
        if (log.isTraceEnabled()) {
            log.trace("Service nodes: {}", jpdServiceNodes.stream().map(JpdServiceNode::toString).collect(Collectors.joining(", ")));
        }

        // EnumMap iterates in enum declaration order, so services are re-added to the jpd in that
        // order. A type with no nodes gets no entry and therefore no service.
        Map<Jpd.ServiceType, Jpd.ServiceStatus> serviceStatuses = new EnumMap<>(Jpd.ServiceType.class);
        for (JpdServiceNode jpdServiceNode : jpdServiceNodes) {
            ServiceNodeState nodeState = jpdServiceNode.getServiceNode().getState();
            // Node type INSIGHT_SERVER is stored under the differently named
            // Jpd.ServiceType.INSIGHT.
            switch (jpdServiceNode.getService().getType()) {
                case ARTIFACTORY:
                    mergeServiceStatusWithNodeStatus(serviceStatuses, Jpd.ServiceType.ARTIFACTORY, nodeState);
                    continue;

                case DISTRIBUTION:
                    mergeServiceStatusWithNodeStatus(serviceStatuses, Jpd.ServiceType.DISTRIBUTION, nodeState);
                    continue;

                case XRAY:
                    mergeServiceStatusWithNodeStatus(serviceStatuses, Jpd.ServiceType.XRAY, nodeState);
                    continue;

                case PIPELINES:
                    mergeServiceStatusWithNodeStatus(serviceStatuses, Jpd.ServiceType.PIPELINES, nodeState);
                    continue;

                case INSIGHT_SERVER:
                    mergeServiceStatusWithNodeStatus(serviceStatuses, Jpd.ServiceType.INSIGHT, nodeState);
                    continue;

                // Nodes of any other service type are ignored and never appear in the jpd's
                // services.
                default:

            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Filtered and aggregated services statuses: {}", serviceStatuses);
        }
        // The list is replaced, not merged. With no matching nodes it ends empty, and
        // computeJpdStatus then keeps the old status unless a decisive issue exists.
        jpd.getServices().clear();
        serviceStatuses.forEach((serviceType, status) -> jpd.getServices().add(buildService(serviceType, status)));
    }

    /**
     * Issue checks run in a fixed precedence: unreachable, unauthorized, not a JPD, internal
     * error, then duplicate service id. The first type present wins, and only the first issue of
     * that type supplies the message. Only UNAUTHORIZED_JPD yields code UNAUTHORIZED; the other
     * four yield OFFLINE.
     */
    static void computeJpdStatus(Collection<JpdIssue> jpdIssues, Jpd jpd) {
        Optional<JpdIssue> unreachableIssue = getIssue(jpdIssues, JpdIssueType.UNREACHABLE_JPD);
        if (unreachableIssue.isPresent()) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(OFFLINE)
                    .message(unreachableIssue.get().getMessage())
                    .build());
            return;
        }

        Optional<JpdIssue> unauthorizedIssue = getIssue(jpdIssues, JpdIssueType.UNAUTHORIZED_JPD);
        if (unauthorizedIssue.isPresent()) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(UNAUTHORIZED)
                    .message(unauthorizedIssue.get().getMessage())
                    .build());
            return;
        }

        Optional<JpdIssue> notAJpdIssue = getIssue(jpdIssues, JpdIssueType.NOT_A_JPD);
        if (notAJpdIssue.isPresent()) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(OFFLINE)
                    .message(notAJpdIssue.get().getMessage())
                    .build());
            return;
        }

        Optional<JpdIssue> internalJpdErrorIssue = getIssue(jpdIssues, JpdIssueType.INTERNAL_JPD_ERROR);
        if (internalJpdErrorIssue.isPresent()) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(OFFLINE)
                    .message(internalJpdErrorIssue.get().getMessage())
                    .build());
            return;
        }

        // A duplicate id gets a fixed message, and the issue's own text is moved into warnings.
        Optional<JpdIssue> serviceIdDuplicate = getIssue(jpdIssues, JpdIssueType.SERVICE_ID_DUPLICATE);
        if (serviceIdDuplicate.isPresent()) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(OFFLINE)
                    .message("Could not compute status details")
                    .warnings(List.of(serviceIdDuplicate.get().getMessage()))
                    .build());
            return;
        }

        // This guard also keeps allServicesHaveStatus away from an empty list, where allMatch
        // would return true.
        if (jpd.getServices().isEmpty()) {
            // No services known: the current status is left untouched
            return;
        }

        // Every issue reaching this point is of a non-decisive type, because each decisive type
        // has already returned. All of their messages become warnings.
        List<String> warnings = jpdIssues.stream().map(JpdIssue::getMessage).collect(Collectors.toList());
        // OFFLINE is tested before ONLINE. For example, ARTIFACTORY ONLINE with XRAY OFFLINE fails
        // both tests and falls through to PARTIAL.
        if (allServicesHaveStatus(jpd, Jpd.ServiceStatusCode.OFFLINE)) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(OFFLINE)
                    .message("All services are offline")
                    .warnings(warnings)
                    .build());
            return;
        }

        if (allServicesHaveStatus(jpd, Jpd.ServiceStatusCode.ONLINE)) {
            jpd.setStatus(Jpd.JpdStatus.builder()
                    .code(ONLINE)
                    .message(ALL_SERVICES_ARE_ONLINE_MESSAGE)
                    .warnings(warnings)
                    .build());
            return;
        }

        jpd.setStatus(Jpd.JpdStatus.builder()
                .code(PARTIAL)
                .message("Some services are offline")
                .warnings(warnings)
                .build());
    }

    @NotNull
    private static Optional<JpdIssue> getIssue(Collection<JpdIssue> jpdIssues, JpdIssueType issueType) {
        // "First" follows the iteration order of the collection passed in.
        return jpdIssues.stream()
                .filter(jpdIssue -> jpdIssue.getType() == issueType)
                .findFirst();
    }


    private static Jpd.Service buildService(Jpd.ServiceType serviceType, Jpd.ServiceStatus status) {
        return Jpd.Service.builder()
                .type(serviceType)
                .status(status)
                .build();
    }

    private static boolean allServicesHaveStatus(Jpd jpd, Jpd.ServiceStatusCode statusCode) {
        return jpd.getServices().stream()
                .map(Jpd.Service::getStatus)
                .map(Jpd.ServiceStatus::getCode)
                .allMatch(code -> code == statusCode);
    }

    /**
     * The first node of a type sets that type's status. A later node replaces it only when the
     * later node is ONLINE. For example, node states OFFLINE, ONLINE, OFFLINE give OFFLINE, then
     * ONLINE, and it stays ONLINE, so one online node is enough.
     */
    static void mergeServiceStatusWithNodeStatus(Map<Jpd.ServiceType, Jpd.ServiceStatus> serviceStatuses, Jpd.ServiceType serviceType, ServiceNodeState nodeState) {
        log.trace("Service {} state was: {}", serviceType, serviceStatuses.get(serviceType));
        log.trace("Got new state {}", nodeState);
        serviceStatuses.merge(
                serviceType,
                Jpd.ServiceStatus.builder().code(toServiceStatus(nodeState)).build(),
                (oldValue, newValue) -> {
                    if (newValue.getCode() == Jpd.ServiceStatusCode.ONLINE) {
                        return newValue;
                    } else {
                        return oldValue;
                    }
                }
        );
        log.trace("Service {} state now is: {}", serviceType, serviceStatuses.get(serviceType));
    }

    private static Jpd.ServiceStatusCode toServiceStatus(ServiceNodeState nodeState) {
        // Every node state other than ONLINE counts as OFFLINE.
        return nodeState == ServiceNodeState.ONLINE ? Jpd.ServiceStatusCode.ONLINE : Jpd.ServiceStatusCode.OFFLINE;
    }
}
