/*
 * Immutable license row; validThrough is null when the stored expiry is null.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Date;

import lombok.Builder;
import lombok.Value;

/**
 * A row of mc_jpd_license.
 */
@Value
@Builder
public class JpdLicense {

    LicenseType type;
    Date validThrough;
    String licensedTo;
    String nodeId;
    String licenseHash;
}
