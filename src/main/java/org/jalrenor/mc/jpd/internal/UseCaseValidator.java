package org.jalrenor.mc.jpd.internal;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.experimental.UtilityClass;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.mc.common.util.StringUtils;

@UtilityClass
public class UseCaseValidator {

    public static final String TRAVERSAL_PATH = "..";

    /**
     * A blank use case, a malformed URI, a URI with no path (such as an opaque one) or a path
     * containing a traversal segment is not valid.
     * The path is checked as given, without normalization.
     *
     * @param useCase - use case path provided for pairing token
     */
    public static void validate(String useCase) {
        try {
            ArgUtils.requireSatisfies(useCase, StringUtils::isNotBlank, String.format("Use case is Invalid %s", useCase));
            String path = new URI(useCase).getPath();
            // Matches the two dots anywhere in the path, so a segment like a..b is rejected as
            // well.
            if (path == null || path.contains(TRAVERSAL_PATH)) {
                throw new IllegalArgumentException(String.format("Use case is Invalid %s", useCase));
            }
        } catch (URISyntaxException e) {
            // The parse cause is dropped; callers see only the invalid use case message.
            throw new IllegalArgumentException(String.format("Use case is Invalid %s", useCase));
        }
    }
}
