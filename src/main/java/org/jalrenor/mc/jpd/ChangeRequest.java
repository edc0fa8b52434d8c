/*
 * Carries the fields of one request along with optional credentials of three kinds. Each kind
 * overrides exactly one flag of Credentials, so callers can tell which kind they hold without an
 * instanceof check.
 */
package org.jalrenor.mc.jpd;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import org.jalrenor.mc.jpd.model.Jpd;

/**
 * A register or update request, whichever API it came from.
 */
@Value
@Builder
public class ChangeRequest {

    String name;
    String url;
    Jpd.Location location;
    List<String> tags;
    Set<String> sharedWithProjects;
    boolean sharedWithAllProjects;
    boolean sharedReadOnly;
    boolean publicApiRequest;
    Credentials credentials;

    /**
     * A null credentials means the request carries none.
     */
    public boolean hasCredentials() {
        return credentials != null;
    }

    /**
     * All three flags default to false; each implementation below turns exactly one of them to
     * true.
     */
    public interface Credentials {

        default boolean isLegacy() {
            return false;
        }

        default boolean isPairing() {
            return false;
        }

        default boolean isJoinKey() {
            return false;
        }
    }

    @Value
    @Builder
    public static class BasicCredentials implements Credentials {
        String username;
        /**
         * Left out of the Lombok toString so the secret does not appear when the request is logged
         * or printed; the joinKey and token fields follow the same rule.
         */
        @ToString.Exclude
        String password;

        @Override
        public boolean isLegacy() {
            return true;
        }
    }

    @Value
    @Builder
    public static class JoinKeyCredentials implements Credentials {
        @ToString.Exclude
        String joinKey;

        @Override
        public boolean isJoinKey() {
            return true;
        }
    }

    @Value
    @Builder
    public static class PairingTokenCredentials implements Credentials {
        @ToString.Exclude
        String token;

        @Override
        public boolean isPairing() {
            return true;
        }
    }
}
