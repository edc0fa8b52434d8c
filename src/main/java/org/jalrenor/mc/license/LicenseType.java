package org.jalrenor.mc.license;

/**
 * License types, declared from worst to best: a later constant is a better license.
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
