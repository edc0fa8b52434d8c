package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * A row of mc_jpd_issue.
 */
@Value
@Builder
public class JpdIssue {

    JpdIssueType type;
    String message;
}
