/*
 * Normalizes URLs by scanning the text rather than parsing a URI, so input that is not a valid URI
 * never throws.
 */
package org.jalrenor.mc.clients.utils;

import lombok.experimental.UtilityClass;

import java.util.Locale;

@UtilityClass
public class UrlUtils {

    /**
     * Lower-cases the scheme and the host and drops trailing slashes; the rest stays as given.
     * Null stays null.
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        int schemeEnd = value.indexOf("://");
        // Without "://" after at least one character, only trimming and trailing-slash removal
        // apply.
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            while (hostEnd < value.length() && "/?#".indexOf(value.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            String authority = value.substring(hostStart, hostEnd);
            int at = authority.lastIndexOf('@');
            authority = authority.substring(0, at + 1) + authority.substring(at + 1).toLowerCase(Locale.ROOT);
            value = value.substring(0, schemeEnd).toLowerCase(Locale.ROOT) + "://" + authority + value.substring(hostEnd);
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
