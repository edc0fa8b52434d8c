package org.jalrenor.primitives;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * A service's id as a deployment reports it: "&lt;type&gt;@&lt;id&gt;".
 */
@Value
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ServiceId {

    String formattedString;

    /**
     * Both the type and the id must be present, else IllegalArgumentException.
     */
    public static ServiceId fromFormattedString(String formatted) {
        int at = formatted == null ? -1 : formatted.indexOf('@');
        if (at <= 0 || at == formatted.length() - 1) {
            throw new IllegalArgumentException("Invalid service id: " + formatted);
        }
        return new ServiceId(formatted);
    }

    @Override
    public String toString() {
        return formattedString;
    }
}
