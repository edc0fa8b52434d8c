package org.jalrenor.primitives;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JpdUrlHelper {

    private static final String CUSTOM_BASE_URL_NOT_SET = "CUSTOM_BASE_URL_NOT_SET";

    /**
     * For the home JPD: its custom base URL when one is set (not blank and not the JPD's own URL,
     * a trailing slash aside), else "CUSTOM_BASE_URL_NOT_SET".
     */
    public static String getBestUrlForJpd(String jpdUrl, String customUrl) {
        if (customUrl == null || customUrl.isBlank() || stripSlash(customUrl).equals(stripSlash(jpdUrl))) {
            return CUSTOM_BASE_URL_NOT_SET;
        }
        return customUrl;
    }

    private static String stripSlash(String url) {
        return url == null ? "" : url.trim().replaceAll("/+$", "");
    }
}
