/*
 * Names the stored issue kinds and groups the three license ones.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.EnumSet;
import java.util.Set;

/**
 * Issues the monitoring records for a JPD, as stored in mc_jpd_issue.issue_type.
 */
public enum JpdIssueType {
    /**
     * Rows are read back with valueOf, so a stored text must equal a constant name exactly.
     */
    UNREACHABLE_JPD,
    UNAUTHORIZED_JPD,
    NOT_A_JPD,
    INTERNAL_JPD_ERROR,
    SERVICE_ID_DUPLICATE,
    NO_LICENSE,
    LICENSE_EXPIRED,
    LICENSE_DUPLICATE;

    private static final Set<JpdIssueType> LICENSE_ISSUES = EnumSet.of(NO_LICENSE, LICENSE_EXPIRED, LICENSE_DUPLICATE);

    public static boolean isLicenseIssue(JpdIssueType type) {
        return LICENSE_ISSUES.contains(type);
    }
}
