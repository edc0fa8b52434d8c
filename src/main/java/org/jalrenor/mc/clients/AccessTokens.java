package org.jalrenor.mc.clients;

import lombok.RequiredArgsConstructor;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.jdbc.repositories.DatabaseJobRunner;
import org.jalrenor.mc.jdbc.repositories.DatabaseWriteJob;
import org.jalrenor.mc.jdbc.repositories.TokenRepository;

import javax.sql.DataSource;

/**
 * The access token of each JPD and legacy service, one per URL, kept encrypted in mc_token.
 */
@RequiredArgsConstructor
class AccessTokens {

    private static final String ACCESS = "ACCESS";

    private final DataSource dataSource;
    private final DatabaseJobRunner jobRunner = new DatabaseJobRunner();

    /**
     * @throws ForbiddenException when no token is stored for the URL
     */
    String require(JpdBaseUrl url) {
        return jobRunner.runJob(dataSource, c -> new TokenRepository(c).findToken(url.getRawValue(), ACCESS))
                .orElseThrow(() -> new ForbiddenException("No access token stored for " + url));
    }

    void replace(JpdBaseUrl url, String token) {
        jobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name("replace access token")
                .main(c -> new TokenRepository(c).replaceToken(url.getRawValue(), ACCESS, token))
                .build());
    }
}
