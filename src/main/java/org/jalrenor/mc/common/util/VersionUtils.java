package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.Version;

@UtilityClass
public class VersionUtils {

    /**
     * Whether version is at least minimum by their dotted numbers; false when either is unparsable.
     */
    public static boolean isAtLeast(Version version, Version minimum) {
        return version.isParsable() && minimum.isParsable() && version.compareTo(minimum) >= 0;
    }
}
