/*
 * Maps mc_jpd rows to Jpd entities over a connection the caller supplies. Every read starts from
 * the SELECT column list, so the column offsets in mapRow follow its order. search appends a WHERE
 * clause built from the filter patterns that are set, and each single-row finder appends an
 * equality test on one column. Writes bind parameters in the column order of INSERT and UPDATE.
 * Before inserting, create takes a key from the IdGenerator and stamps the registration time.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.intellij.lang.annotations.Language;

/**
 * Reads and writes mc_jpd rows. Reads return null when no row matches.
 */
@RequiredArgsConstructor
public class JpdRepository implements Repository {

    /**
     * This column order fixes the offsets in mapRow and mapLocation: id at col, jpd_id at col+1,
     * the four location columns from col+7 and registration_time at col+11. Adding or reordering a
     * column means shifting those offsets.
     */
    @Language("SQL")
    private static final String SELECT = "SELECT jpd.id, jpd.jpd_id, jpd.jpd_name, jpd.url, jpd.hash, jpd.saas, jpd.legacy, " +
        "jpd.location_city_name, jpd.location_country_code, jpd.location_latitude, jpd.location_longitude, " +
        "jpd.registration_time FROM mc_jpd jpd";
    @Language("SQL")
    private static final String ORDER = " ORDER BY jpd.jpd_id";
    /**
     * True when the JPD has at least one tag whose value matches the bound pattern, and it holds
     * exactly one '?'. As an EXISTS test, a JPD with several matching tags still yields one row.
     */
    @Language("SQL")
    private static final String TAG_FILTER = "EXISTS (SELECT 1 FROM mc_jpd_tag jt JOIN mc_tag t ON t.id = jt.tag_id_ref " +
        "WHERE jt.jpd_id_ref = jpd.jpd_id AND t.tag_value LIKE ?)";
    /**
     * count(*) always returns one row, even when nothing matches, so exists reads 0 rather than
     * getting no result.
     */
    @Language("SQL")
    private static final String EXISTS = "SELECT count(*) FROM mc_jpd WHERE jpd_id = ?";
    /**
     * create binds the eleven placeholders in exactly this column order; id is not in the column
     * list.
     */
    @Language("SQL")
    private static final String INSERT = "INSERT INTO mc_jpd (jpd_id, jpd_name, url, hash, saas, legacy, " +
        "location_city_name, location_country_code, location_latitude, location_longitude, registration_time) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    @Language("SQL")
    private static final String UPDATE = "UPDATE mc_jpd SET jpd_name = ?, url = ?, hash = ?, saas = ?, legacy = ?, " +
        "location_city_name = ?, location_country_code = ?, location_latitude = ?, location_longitude = ? " +
        "WHERE jpd_id = ?";
    @Language("SQL")
    private static final String DELETE = "DELETE FROM mc_jpd WHERE jpd_id = ?";

    private final Connection connection;
    private final IdGenerator idGenerator;

    public List<Jpd> findAll() {
        return operations().queryForList(SELECT + ORDER, SqlParameters.emptySqlParameters(), JpdRepository::mapRow);
    }

    /**
     * Every given pattern must match; '*' matches any characters, a null pattern matches all.
     */
    public List<Jpd> search(Filters filters) {
        // conditions and values grow in step, so the n-th '?' of the WHERE clause is bound to the
        // n-th value.
        List<String> conditions = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        addFilter(conditions, values, "jpd.jpd_name LIKE ?", filters.getNamePattern());
        addFilter(conditions, values, TAG_FILTER, filters.getTagPattern());
        addFilter(conditions, values, "jpd.url LIKE ?", filters.getUrlPattern());
        // With no pattern set, no WHERE is added and every row is returned. Example: namePattern
        // "prod*" plus a urlPattern gives WHERE jpd.jpd_name LIKE ? AND jpd.url LIKE ?, bound to
        // "prod%" and the escaped url.
        String where = conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        return operations().queryForList(SELECT + where + ORDER, SqlParameters.of(values.toArray()), JpdRepository::mapRow);
    }

    public Jpd findByJpdId(Long jpdId) {
        return findBy("jpd.jpd_id", jpdId);
    }

    public Jpd findByHash(String hash) {
        return findBy("jpd.hash", hash);
    }

    public Jpd findByName(String name) {
        return findBy("jpd.jpd_name", name);
    }

    public Jpd findByUrl(String url) {
        return findBy("jpd.url", url);
    }

    public boolean exists(Long jpdId) {
        return operations().queryForObject(EXISTS, SqlParameters.of(jpdId), (rs, rowNum, col) -> rs.getLong(col)) > 0;
    }

    /**
     * Stores a new JPD under the next key of the IdGenerator and sets that key on the entity.
     */
    public void create(Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
        // The key is set on the entity before the insert runs, so the entity keeps it even if the
        // insert then fails.
        jpd.setJpdId(idGenerator.nextJpdKey(connection));
        jpd.setRegistrationTime(new Date());
        // A null location writes NULL to all four location columns, which mapLocation reads back
        // as a null location.
        JpdLocation location = jpd.getJpdLocation();
        try {
            // toInt stores true as 1 and false as 0 and passes a null saas through as NULL. The
            // registration time is stored as epoch milliseconds.
            operations().insertOne(INSERT, SqlParameters.of(jpd.getJpdId(), jpd.getName(), jpd.getUrl(), jpd.getHash(),
                SqlTypeConverter.toInt(jpd.getSaas()), SqlTypeConverter.toInt(jpd.isLegacy()),
                location == null ? null : location.getCityName(), location == null ? null : location.getCountryCode(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                jpd.getRegistrationTime().getTime()));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            // Integrity violations and an insert that touches no row reach the caller unchecked;
            // only DuplicateKeyException and TransactionDeadlockException stay declared.
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Writes every column but the keys and the registration time of the row with the entity's jpdId.
     */
    public void update(Jpd jpd) throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        JpdLocation location = jpd.getJpdLocation();
        try {
            // The nine SET values come first and the jpdId for the WHERE clause last. Unlike
            // create, this method lets WriteOneRepositoryException through.
            operations().updateOne(UPDATE, SqlParameters.of(jpd.getName(), jpd.getUrl(), jpd.getHash(),
                SqlTypeConverter.toInt(jpd.getSaas()), SqlTypeConverter.toInt(jpd.isLegacy()),
                location == null ? null : location.getCityName(), location == null ? null : location.getCountryCode(),
                location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                jpd.getJpdId()));
        } catch (IntegrityViolationException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Detail rows go with it (ON DELETE CASCADE).
     */
    public void deleteByJpdId(Long jpdId)
        throws IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        operations().deleteOne(DELETE, SqlParameters.of(jpdId));
    }

    /**
     * column is concatenated into the SQL and comes only from the fixed names used by the finders;
     * the value is bound as a parameter.
     */
    private Jpd findBy(String column, Object value) {
        return operations().queryForObject(SELECT + " WHERE " + column + " = ?", SqlParameters.of(value),
            JpdRepository::mapRow);
    }

    /**
     * A null pattern adds neither a condition nor a value, which keeps the two lists aligned.
     */
    private static void addFilter(List<String> conditions, List<Object> values, String condition, String pattern) {
        if (pattern != null) {
            conditions.add(condition);
            values.add(toLikePattern(pattern));
        }
    }

    /**
     * '*' becomes '%'; LIKE's own wildcards and escape character are taken literally.
     */
    static String toLikePattern(String pattern) {
        // Backslashes are doubled first, so the escapes added afterwards for '%' and '_' are not
        // doubled again. '*' is replaced last, so the '%' it turns into stays unescaped. Example:
        // "a_b*" becomes "a\_b%". No ESCAPE clause is given, so the backslashes act as the
        // database's default LIKE escape.
        return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
    }

    private JdbcOperations operations() {
        return new JdbcOperations(connection);
    }

    /**
     * saas and registration_time are read as objects first because getInt and getLong return 0 for
     * SQL NULL, so a NULL stays null. legacy has no such check, so a NULL legacy reads as false.
     */
    private static Jpd mapRow(ResultSet rs, int rowNum, int col) throws SQLException {
        Long registrationTime = rs.getObject(col + 11, Long.class);
        return Jpd.builder()
            .id(rs.getLong(col))
            .jpdId(rs.getLong(col + 1))
            .name(rs.getString(col + 2))
            .url(rs.getString(col + 3))
            .hash(rs.getString(col + 4))
            .saas(rs.getObject(col + 5) == null ? null : SqlTypeConverter.parseBoolean(rs.getInt(col + 5)))
            .legacy(SqlTypeConverter.parseBoolean(rs.getInt(col + 6)))
            .jpdLocation(mapLocation(rs, col + 7))
            .registrationTime(registrationTime == null ? null : SqlTypeConverter.parseDate(registrationTime))
            .build();
    }

    /**
     * Returns null only when all four columns are NULL. If any one of them is set, the location is
     * built and the other values stay null.
     */
    private static JpdLocation mapLocation(ResultSet rs, int col) throws SQLException {
        String city = rs.getString(col);
        String country = rs.getString(col + 1);
        Double latitude = rs.getObject(col + 2, Double.class);
        Double longitude = rs.getObject(col + 3, Double.class);
        if (city == null && country == null && latitude == null && longitude == null) {
            return null;
        }
        return JpdLocation.builder().cityName(city).countryCode(country).latitude(latitude).longitude(longitude).build();
    }

    /**
     * Search filters: '*' in a pattern matches any characters; a null pattern does not filter.
     */
    @Value
    @Builder
    public static class Filters {

        String namePattern;
        String tagPattern;
        String urlPattern;
    }
}
