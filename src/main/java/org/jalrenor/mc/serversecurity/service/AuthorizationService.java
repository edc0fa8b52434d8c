/*
 * Stateless authority checks for resource methods. Each public assert passes a predicate over
 * authority strings to require. require first demands an authenticated user and then lets the call
 * through when any single authority matches; otherwise it throws the JAX-RS exception.
 */
package org.jalrenor.mc.serversecurity.service;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.function.Predicate;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Checks the authorities of the signed-in user: ADMIN, PROJECT_ADMIN:&lt;key&gt; and SERVICE_ADMIN.
 * No authentication answers 401, a lacking authority 403.
 */
public class AuthorizationService {

    private static final String ADMIN = "ADMIN";
    private static final String PROJECT_ADMIN_PREFIX = "PROJECT_ADMIN:";
    private static final String SERVICE_ADMIN = "SERVICE_ADMIN";

    public void assertAdmin(Authentication authentication) {
        require(authentication, ADMIN::equals);
    }

    /**
     * An admin passes; so does an admin of the given project, or of any project when projectKey is
     * null.
     */
    public void assertAdminOrProjectAdmin(Authentication authentication, String projectKey) {
        // Matching is exact and case-sensitive. With projectKey "proj1", "PROJECT_ADMIN:proj1"
        // passes and "PROJECT_ADMIN:proj2" gets 403. With null, any authority that starts with the
        // prefix passes, even one with nothing after the colon.
        require(authentication, authority -> ADMIN.equals(authority)
                || (projectKey == null
                        ? authority.startsWith(PROJECT_ADMIN_PREFIX)
                        : authority.equals(PROJECT_ADMIN_PREFIX + projectKey)));
    }

    /**
     * Only SERVICE_ADMIN passes, not ADMIN.
     */
    public void assertServiceAdmin(Authentication authentication) {
        require(authentication, SERVICE_ADMIN::equals);
    }

    private static void require(Authentication authentication, Predicate<String> accepted) {
        if (authentication == null || !authentication.isAuthenticated()) {
            // The WWW-Authenticate header with the Basic scheme tells the client to retry with
            // credentials.
            throw new NotAuthorizedException("Authentication required", Response.status(Response.Status.UNAUTHORIZED)
                    .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"mc\"")
                    .build());
        }
        // A null authority collection or a null authority string counts as no match, so an
        // authenticated user without authorities gets 403 rather than a NullPointerException.
        boolean allowed = authentication.getAuthorities() != null && authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(authority -> authority != null && accepted.test(authority));
        if (!allowed) {
            throw new ForbiddenException("Insufficient permissions");
        }
    }
}
