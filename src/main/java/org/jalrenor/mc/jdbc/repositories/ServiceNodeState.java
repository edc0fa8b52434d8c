package org.jalrenor.mc.jdbc.repositories;

/**
 * States of a service node as stored in mc_service_node.state.
 */
public enum ServiceNodeState {
    ONLINE,
    OFFLINE
}
