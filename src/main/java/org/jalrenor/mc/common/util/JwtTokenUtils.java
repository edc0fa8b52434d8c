package org.jalrenor.mc.common.util;

import java.util.Base64;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JwtTokenUtils {

    private static final Pattern JWT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");

    /**
     * A JWT is three dot-separated base64url parts whose first (the header) decodes to a JSON
     * object. Anything else, such as a join key, is not.
     */
    public static boolean isJwtToken(String token) {
        if (token == null || !JWT.matcher(token).matches()) {
            return false;
        }
        try {
            byte[] header = Base64.getUrlDecoder().decode(token.substring(0, token.indexOf('.')));
            return ObjectMappers.objectMapper().readTree(header).isObject();
        } catch (Exception e) {
            return false;
        }
    }
}
