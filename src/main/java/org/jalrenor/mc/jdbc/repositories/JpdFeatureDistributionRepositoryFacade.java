/*
 * Loads every JPD that has an Artifactory service, with its licenses, license issues, version,
 * location, edge status and registration method, and then attaches entitlements to each one.
 * findAll runs one joined query on a connection from the job runner. The nested extractor folds
 * the rows into one JpdDistribution per JPD id. Entitlements for the collected ids are then read
 * on the same connection through a repository built by the factory. The registration method comes
 * from the stored token: none without a token, BASIC for legacy JPDs, and otherwise TOKEN or
 * JOIN_KEY depending on the decrypted token's scope.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.mc.common.AccessTokenScope;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.jpd.internal.JpdDistribution;
import org.jalrenor.mc.jpd.internal.JpdDistributionRepository;
import org.jalrenor.primitives.InvalidJpdIdException;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdFeatureDistributionRepositoryFacade implements JpdDistributionRepository {

    /**
     * The first parameter is the service type a JPD must have, and the inner join drops JPDs
     * without such a service. The second parameter limits joined tokens to that service type or to
     * none. Only JPDs whose lifecycle link is WARM or absent are returned. The license, issue and
     * other one-to-many joins give several rows for one JPD.
     */
    @Language("SQL")
    private static final String FIND_ALL_QUERY = "SELECT jpd.jpd_id, jpd.jpd_name, jpd.url, cju.url AS cju_url, " +
            "tkn.token_value, " +
            "jpd.legacy, " +
            "vers.jpd_version, " +
            "service.service_id, " +
            "jpd.location_city_name, jpd.location_country_code, jpd.location_latitude, jpd.location_longitude, " +
            "license.license_type, license.license_valid_through, license.node_id, license.license_hash, license.license_to, " +
            "issue.issue_type, " +
            "estat.custom_data, " +
            "jpd.saas " +
            "FROM mc_jpd jpd " +
            "INNER JOIN mc_service service ON jpd.jpd_id = service.jpd_id_ref LEFT JOIN mc_custom_jpd_url cju ON jpd.jpd_id = cju.jpd_id_ref " +
            "LEFT JOIN mc_token tkn ON jpd.url = tkn.jpd_base_url LEFT JOIN mc_jpd_license license ON jpd.jpd_id = license.jpd_ref " +
            "LEFT JOIN mc_jpd_issue issue ON jpd.jpd_id = issue.jpd_id_ref " +
            "LEFT JOIN mc_jpd_version vers ON jpd.jpd_id = vers.jpd_id_ref " +
            "LEFT JOIN mc_jpd_edge_status estat ON jpd.jpd_id = estat.jpd_id_ref " +
            "LEFT JOIN mc_jpd_lifecycle_link link ON jpd.jpd_id = link.jpd_id_ref " +
            "WHERE service.service_type = ? AND (link.storage_type = 'WARM' OR link.storage_type IS NULL) " +
            "AND (tkn.service_type = ? OR tkn.service_type IS NULL) " +
            "ORDER BY jpd.jpd_id";

    private final DataSource dataSource;
    private final JpdIdSupplier localJpdIdSupplier;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Creates the entitlements repository on the connection findAll is already using, so both
     * reads share that connection.
     */
    private final RepositoryFactory<JpdEntitlementsRepository> jpdEntitlementsRepositoryFactory;

    /**
     * The injection entry point delegates to the package-level all-args constructor, passing a new
     * DatabaseJobRunner and a factory that builds a JpdEntitlementsRepository per connection. That
     * constructor's parameter order follows the field declarations.
     */
    @Inject
    public JpdFeatureDistributionRepositoryFacade(DataSource dataSource, JpdIdSupplier localJpdIdSupplier) {
        this(dataSource, localJpdIdSupplier, new DatabaseJobRunner(), JpdEntitlementsRepository::new);
    }

    @Override
    public List<JpdDistribution> findAll() {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JdbcOperations jdbcOperations = new JdbcOperations(connection);
            // Parameters bind in order: ARTIFACTORY for the service type, then ACCESS for the
            // token service type.
            List<JpdDistribution> jpdDistributions = jdbcOperations.query(FIND_ALL_QUERY,
                    SqlParameters.of(ServiceType.ARTIFACTORY.name(), ServiceType.ACCESS.name()),
                    new JpdDistributionResultSetExtractor(localJpdIdSupplier));

            JpdEntitlementsRepository jpdEntitlementsRepository = jpdEntitlementsRepositoryFactory.create(connection);
            // Ids that JpdId.of rejects are logged by mapJpdId and filtered out as null, so one
            // bad id does not fail the whole lookup.
            Map<JpdId, Set<String>> entitlements = jpdEntitlementsRepository.getEntitlements(jpdDistributions.stream()
                    .map(this::mapJpdId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
            // A JPD with no entry in the map gets no entitlements added.
            for (JpdDistribution jpdDistribution : jpdDistributions) {
                addEntitlements(jpdDistribution, entitlements);
            }
            return jpdDistributions;
        });
    }

    /**
     * The lookup uses a freshly built JpdId, so it depends on JpdId equality rather than identity.
     * An invalid id is logged, and the JPD is kept without entitlements.
     */
    private void addEntitlements(JpdDistribution jpdDistribution, Map<JpdId, Set<String>> entitlements) {
        try {
            Set<String> jpdEntitlements = entitlements.get(JpdId.of(jpdDistribution.getId()));
            if (jpdEntitlements != null) {
                jpdDistribution.addEntitlements(jpdEntitlements);
            }
        } catch (InvalidJpdIdException e) {
            log.error("JpdId is invalid", e);
        }
    }

    /**
     * Returns null instead of throwing for an invalid id, so it can serve as a stream mapper
     * followed by a null filter.
     */
    private JpdId mapJpdId(JpdDistribution jpdDistribution) {
        try {
            return JpdId.of(jpdDistribution.getId());
        } catch (InvalidJpdIdException e) {
            log.error("JpdId is invalid", e);
            return null;
        }
    }

    /**
     * Folds the joined rows into one JpdDistribution per jpd_id, keyed in a HashMap. Scalar fields
     * come from the first row seen for an id, while every row can add a license and a license
     * issue.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    private static final class JpdDistributionResultSetExtractor implements ResultSetExtractor<List<JpdDistribution>> {
        private final JpdIdSupplier localJpdIdSupplier;

        @Override
        public List<JpdDistribution> extractData(ResultSet rs) throws SQLException {
            Map<JpdId, JpdDistribution> jpdsById = new HashMap<>();
            while (rs.next()) {
                JpdId jpdId = JpdId.of(rs.getInt("jpd_id"));
                JpdDistribution jpd = jpdsById.get(jpdId);
                // the joins can yield several rows per JPD; build it only once
                if (jpd == null) {
                    // These columns are read only on the first row for an id, so the token,
                    // version, edge status and location all come from that row.
                    boolean legacy = SqlTypeConverter.parseBoolean(rs.getInt("legacy"));
                    String token = SqlTypeConverter.parseByteArray(rs.getBytes("token_value"));
                    JpdDistribution.RegistrationMethod registrationMethod = getRegistrationMethod(legacy, token);
                    // getDouble yields 0.0 when a location coordinate is NULL, and a NULL
                    // custom_data leaves edgeStatus null. The JPD is marked local only when its id
                    // equals the supplier's id.
                    jpd = JpdDistribution.builder()
                            .id(jpdId.getValue())
                            .name(rs.getString("jpd_name"))
                            .artVersion(rs.getString("jpd_version"))
                            .url(rs.getString("url"))
                            .baseUrl(rs.getString("cju_url"))
                            .artServiceId(rs.getString("service_id"))
                            .saas(Boolean.TRUE.equals(SqlTypeConverter.parseBoolean(rs.getInt("saas"))))
                            .edgeStatus(Optional.ofNullable(rs.getBytes("custom_data"))
                                    .map(d -> new String(d, StandardCharsets.UTF_8))
                                    .orElse(null))
                            .location(JpdDistribution.JpdLocation.builder()
                                    .city(rs.getString("location_city_name"))
                                    .countryCode(rs.getString("location_country_code"))
                                    .latitude(rs.getDouble("location_latitude"))
                                    .longitude(rs.getDouble("location_longitude"))
                                    .build())
                            .local(localJpdIdSupplier.get().equals(jpdId))
                            .registrationMethod(registrationMethod)
                            .build();
                    jpdsById.put(jpdId, jpd);
                }

                // A row with no joined license has a NULL license_type and adds nothing.
                // LicenseType.valueOf throws IllegalArgumentException for a name not in that enum,
                // and the exception propagates out of extractData.
                String licenseType = rs.getString("license_type");
                if (licenseType != null) {
                    jpd.addLicense(org.jalrenor.mc.license.JpdLicense.builder()
                            .type(JpdFeatureLicenseTypeMapper.INSTANCE.map(LicenseType.valueOf(licenseType)))
                            .validThrough(SqlTypeConverter.parseDate(rs.getLong("license_valid_through")))
                            .licensedTo(rs.getString("license_to"))
                            .artifactoryNodeId(rs.getString("node_id"))
                            .hash(rs.getString("license_hash"))
                            .build());
                }

                // Only issues that JpdIssueType classifies as license issues are added. Their name
                // must also exist in JpdDistribution.LicenseIssue for valueOf to succeed.
                String issueType = rs.getString("issue_type");
                if (issueType != null && JpdIssueType.isLicenseIssue(JpdIssueType.valueOf(issueType))) {
                    jpd.addLicenseIssue(JpdDistribution.LicenseIssue.valueOf(issueType));
                }
            }
            return new ArrayList<>(jpdsById.values());
        }

        /**
         * Example: legacy=0 with a non-empty token whose decrypted JWT scope lacks the pairing
         * scope gives JOIN_KEY. legacy=1 with any non-empty token gives BASIC without decrypting.
         * A null or empty token gives null.
         */
        private JpdDistribution.RegistrationMethod getRegistrationMethod(boolean legacy, @Nullable String encryptedToken) {
            if (StringUtils.isEmpty(encryptedToken)) {
                return null;
            }
            // Checked before decryption, so legacy tokens are never parsed as JWTs.
            if (legacy) {
                return JpdDistribution.RegistrationMethod.BASIC;
            }
            String decryptedToken = SqlTypeConverter.parseEncrypted(encryptedToken);
            JwtAccessToken jwtAccessToken = JwtAccessTokenImpl.parseTokenValue(decryptedToken);
            if (AccessTokenScope.SERVICE_TRUST_PAIRING_MISSION_CONTROL.isIn(jwtAccessToken.getScope())) {
                return JpdDistribution.RegistrationMethod.TOKEN;
            }
            return JpdDistribution.RegistrationMethod.JOIN_KEY;
        }
    }
}
