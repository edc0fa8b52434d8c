/*
 * Stand-in for the sign-in service of the larger program: it is not the real authentication.
 * It checks HTTP Basic credentials against the users of the program's settings and puts a Spring
 * Authentication with that user's authorities into SecurityContextHolder for the request.
 */
package org.jalrenor.stubs.signin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import lombok.RequiredArgsConstructor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

@Priority(Priorities.AUTHENTICATION)
@RequiredArgsConstructor
public class BasicSignInFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final Map<String, User> users;

    /**
     * A user of the settings: password and authorities (ADMIN, PROJECT_ADMIN:key, SERVICE_ADMIN).
     */
    public record User(String password, List<String> authorities) {
    }

    @Override
    public void filter(ContainerRequestContext request) {
        // Wrong or missing credentials leave the request unauthenticated; the resource answers 401.
        SecurityContextHolder.clearContext();
        String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return;
        }
        String name = decoded.substring(0, colon);
        User user = users.get(name);
        if (user != null && user.password().equals(decoded.substring(colon + 1))) {
            SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                    name, null, user.authorities().stream().map(SimpleGrantedAuthority::new).toList()));
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }
}
