package org.jalrenor.mc.common.constants;

import lombok.experimental.UtilityClass;

import org.jalrenor.primitives.Version;

@UtilityClass
public class VersionConstants {

    /** The first platform version that answers the lifecycle link (WARM/COLD) call. */
    public static final Version LIFECYCLE_VERSION_REQUIRED = Version.of("7.63.0");

    /** Legacy services below this version are not supported. */
    public static final Version MIN_SUPPORTED_LEGACY_VERSION = Version.of("6.0.0");
}
