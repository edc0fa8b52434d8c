package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * One node of one service of a JPD (a row of mc_service_node with its mc_service row).
 */
@Value
@Builder
public class JpdServiceNode {

    Service service;
    ServiceNode serviceNode;

    @Value
    @Builder
    public static class Service {

        String serviceId;
        ServiceType type;
    }

    @Value
    @Builder
    public static class ServiceNode {

        String nodeId;
        ServiceNodeState state;
    }
}
