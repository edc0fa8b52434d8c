/*
 * Stores and reads tokens keyed by base URL and service type. Tokens are encrypted on write and
 * decrypted on read through SqlTypeConverter, which needs its key set first. The column holds the
 * UTF-8 bytes of the Base64 text and is read back the same way.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;

/**
 * The tokens stored for a JPD's base URL, one per service type, encrypted (see SqlTypeConverter).
 */
@RequiredArgsConstructor
public class TokenRepository implements Repository {

    @Language("SQL")
    private static final String FIND = "SELECT token_value FROM mc_token WHERE jpd_base_url = ? AND service_type = ?";
    @Language("SQL")
    private static final String DELETE_BY_URL = "DELETE FROM mc_token WHERE jpd_base_url = ?";
    @Language("SQL")
    private static final String DELETE = "DELETE FROM mc_token WHERE jpd_base_url = ? AND service_type = ?";
    @Language("SQL")
    private static final String INSERT = "INSERT INTO mc_token (jpd_base_url, service_type, token_value) VALUES (?, ?, ?)";

    private final Connection connection;

    /**
     * Deletes the tokens of every service type stored for the URL.
     */
    public void deleteByJpdBaseUrl(String jpdBaseUrl) throws RepositoryException {
        // Uses deleteMany because one URL may have tokens for several service types.
        new JdbcOperations(connection).deleteMany(DELETE_BY_URL, SqlParameters.of(jpdBaseUrl));
    }

    /**
     * @return the decrypted token, empty when none is stored
     */
    public Optional<String> findToken(String jpdBaseUrl, String serviceType) {
        // A NULL column gives null bytes, and both converters pass null through, so the result is
        // an empty Optional.
        return Optional.ofNullable(new JdbcOperations(connection).queryForObject(FIND, SqlParameters.of(jpdBaseUrl, serviceType),
            (rs, rowNum, col) -> SqlTypeConverter.parseEncrypted(SqlTypeConverter.parseByteArray(rs.getBytes(col)))));
    }

    public void replaceToken(String jpdBaseUrl, String serviceType, String token) throws RepositoryException {
        JdbcOperations operations = new JdbcOperations(connection);
        // The delete runs before the insert, so exactly one row for this URL and service type
        // remains afterwards. The two statements are atomic only within a transaction the caller
        // manages.
        operations.deleteMany(DELETE, SqlParameters.of(jpdBaseUrl, serviceType));
        // token must be non-null, because the encrypted text is turned into bytes directly.
        operations.insertOne(INSERT, SqlParameters.of(jpdBaseUrl, serviceType,
            SqlTypeConverter.toEncrypted(token).getBytes(StandardCharsets.UTF_8)));
    }
}
