package org.jalrenor.mc.license;

import java.util.Date;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JpdLicense {

    LicenseType type;
    Date validThrough;
    String licensedTo;
    String artifactoryNodeId;
    String hash;

    /**
     * Expired when validThrough lies in the past; a license without a date does not expire.
     */
    public boolean isExpired() {
        return validThrough != null && validThrough.before(new Date());
    }

    /**
     * In use when it names the Artifactory node it is installed on.
     */
    public boolean isInUse() {
        return artifactoryNodeId != null && !artifactoryNodeId.isBlank();
    }
}
