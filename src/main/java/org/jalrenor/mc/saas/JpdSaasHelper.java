package org.jalrenor.mc.saas;

import lombok.RequiredArgsConstructor;

/**
 * Carries the program's saas setting.
 */
@RequiredArgsConstructor
public class JpdSaasHelper {

    private final boolean saas;

    public boolean isSaasRequest() {
        return saas;
    }
}
