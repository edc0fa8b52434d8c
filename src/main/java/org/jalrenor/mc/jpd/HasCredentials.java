package org.jalrenor.mc.jpd;

import org.jalrenor.mc.common.util.StringUtils;

/**
 * A request that carries either a token or a username/password pair.
 */
public interface HasCredentials {

    String getToken();

    String getUsername();

    String getPassword();

    /**
     * A token together with a username or a password.
     */
    static boolean mixedCredentials(HasCredentials request) {
        return StringUtils.isNotEmpty(request.getToken())
                && (StringUtils.isNotEmpty(request.getUsername()) || StringUtils.isNotEmpty(request.getPassword()));
    }

    /**
     * Neither a token nor a username.
     */
    static boolean noCredentials(HasCredentials request) {
        return StringUtils.isEmpty(request.getToken()) && StringUtils.isEmpty(request.getUsername());
    }
}
