/*
 * Checks that AuthorizationService's assert methods map a missing or unauthenticated user to
 * NotAuthorizedException (401) and a missing authority to ForbiddenException (403), and that they
 * pass when the right authority is present. Authorities are plain strings, with
 * PROJECT_ADMIN:<project> naming a project.
 */
package org.jalrenor.mc.serversecurity.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

class AuthorizationServiceTest {

    private final AuthorizationService service = new AuthorizationService();

    /**
     * The constructor that takes authorities builds an authenticated token.
     */
    private static Authentication user(String... authorities) {
        return new UsernamePasswordAuthenticationToken("u", "p",
                Arrays.stream(authorities).map(SimpleGrantedAuthority::new).toList());
    }

    @Test
    void unauthenticatedIs401() {
        assertThrows(NotAuthorizedException.class, () -> service.assertAdmin(null));
        // The two-argument constructor builds a token that is not authenticated, so it counts as
        // no user at all.
        assertThrows(NotAuthorizedException.class,
                () -> service.assertAdmin(new UsernamePasswordAuthenticationToken("u", "p")));
    }

    @Test
    void lackingAuthorityIs403() {
        assertThrows(ForbiddenException.class, () -> service.assertAdmin(user("PROJECT_ADMIN:a")));
        // A project admin of "a" is refused for project "b". A user with no authorities is refused
        // even when the project is null.
        assertThrows(ForbiddenException.class, () -> service.assertAdminOrProjectAdmin(user("PROJECT_ADMIN:a"), "b"));
        assertThrows(ForbiddenException.class, () -> service.assertAdminOrProjectAdmin(user(), null));
        // ADMIN does not include SERVICE_ADMIN.
        assertThrows(ForbiddenException.class, () -> service.assertServiceAdmin(user("ADMIN")));
    }

    @Test
    void projectCheckAcceptsAdminAndProjectAdmins() {
        assertDoesNotThrow(() -> service.assertAdminOrProjectAdmin(user("ADMIN"), "a"));
        assertDoesNotThrow(() -> service.assertAdminOrProjectAdmin(user("PROJECT_ADMIN:a"), "a"));
        // With a null project, an admin of any project is accepted.
        assertDoesNotThrow(() -> service.assertAdminOrProjectAdmin(user("PROJECT_ADMIN:x"), null));
        assertDoesNotThrow(() -> service.assertServiceAdmin(user("SERVICE_ADMIN")));
    }
}
