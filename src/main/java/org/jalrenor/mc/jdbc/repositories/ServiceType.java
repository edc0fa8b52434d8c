package org.jalrenor.mc.jdbc.repositories;

/**
 * Service kinds as stored in mc_service.service_type.
 */
public enum ServiceType {
    ARTIFACTORY,
    ACCESS,
    DISTRIBUTION,
    XRAY,
    PIPELINES,
    INSIGHT_SERVER
}
