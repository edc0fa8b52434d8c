// Stand-in: replaces the maker's access token library, with only what this code calls.
package org.jalrenor.access.token;

public interface JwtAccessToken {

    /**
     * The token's space-separated scopes (the "scp" claim), or null when it has none.
     */
    String getScope();
}
