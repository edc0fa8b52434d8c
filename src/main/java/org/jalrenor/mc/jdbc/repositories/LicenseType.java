package org.jalrenor.mc.jdbc.repositories;

/**
 * License types as stored in mc_jpd_license.license_type.
 */
public enum LicenseType {
    OSS,
    JCR,
    CE,
    COMMERCIAL,
    EDGE_TRIAL,
    EDGE,
    TRIAL,
    ENTERPRISE,
    ENTERPRISE_PLUS_TRIAL,
    ENTERPRISE_PLUS
}
