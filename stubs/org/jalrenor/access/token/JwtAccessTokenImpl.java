// Stand-in: replaces the maker's access token library, with only what this code calls.
package org.jalrenor.access.token;

import java.io.IOException;
import java.util.Base64;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JwtAccessTokenImpl implements JwtAccessToken {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String scope;

    private JwtAccessTokenImpl(String scope) {
        this.scope = scope;
    }

    /**
     * Decodes the JWT's payload (base64url JSON) and reads its "scp" claim. No signature check. A
     * value that is not a JWT with a JSON object payload throws IllegalArgumentException.
     */
    public static JwtAccessToken parseTokenValue(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a JWT");
        }
        try {
            JsonNode payload = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
            if (payload == null || !payload.isObject()) {
                throw new IllegalArgumentException("JWT payload is not a JSON object");
            }
            JsonNode scp = payload.get("scp");
            return new JwtAccessTokenImpl(scp == null || scp.isNull() ? null : scopeText(scp));
        } catch (IOException e) {
            throw new IllegalArgumentException("JWT payload is not JSON", e);
        }
    }

    /**
     * A list of scopes is joined with spaces, like the string form.
     */
    private static String scopeText(JsonNode scp) {
        if (!scp.isArray()) {
            return scp.asText();
        }
        StringJoiner joiner = new StringJoiner(" ");
        scp.forEach(s -> joiner.add(s.asText()));
        return joiner.toString();
    }

    @Override
    public String getScope() {
        return scope;
    }
}
