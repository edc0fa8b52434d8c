package org.jalrenor.primitives;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The kinds of services a deployment runs, each with a short code.
 */
@Getter
@RequiredArgsConstructor
public enum ServiceType {
    ACCESS("acc"),
    ARTIFACTORY("art"),
    XRAY("xr"),
    DISTRIBUTION("dist"),
    PIPELINES("pip"),
    INSIGHT("ins");

    private final String code;

    /**
     * Takes a kind's name or short code in any case; anything else throws
     * IllegalArgumentException.
     */
    public static ServiceType fromString(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (ServiceType type : values()) {
                if (type.name().equalsIgnoreCase(trimmed) || type.code.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown service type: " + value);
    }
}
