/*
 * Assembles full JPD domain models from several tables, each read by a small repository that a
 * factory builds on the current Connection. Lookups run inside DatabaseJobRunner: JpdRepository
 * yields rows, createModel maps each through the MapStruct mapper and marks whether it is the
 * local JPD, and loadJpdDetails then fills services and status, tags, licenses, version, base URL,
 * storage and lifecycle link on that same connection. The factories are fields so the
 * package-level constructor can take other ones, while the injected constructor wires the real
 * repository constructors. checkJpdHashAndNameAndUrl throws JpdConflictException when a different
 * JPD already has the same hash, name or URL.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.jpd.errors.JpdConflictException;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;
import org.mapstruct.factory.Mappers;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdFeatureReadRepositoryFacade implements JpdReadRepository {

    /**
     * Resolved once through Mappers.getMapper and shared by every instance.
     */
    private static final JpdFeatureResponseMapper RESPONSE_MAPPER = Mappers.getMapper(JpdFeatureResponseMapper.class);

    DataSource dataSource;
    IdGenerator idGenerator;
    JpdIdSupplier localJpdIdSupplier;
    DatabaseJobRunner databaseJobRunner;
    IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    RepositoryFactory<JpdServiceNodeRepository> jpdServiceNodeRepositoryFactory;
    RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
    RepositoryFactory<JpdLicenseRepository> jpdLicenseRepositoryFactory;
    RepositoryFactory<JpdIssueRepository> jpdIssueRepositoryFactory;
    RepositoryFactory<JpdVersionRepository> jpdVersionRepositoryFactory;
    RepositoryFactory<CustomJpdUrlRepository> customJpdUrlRepositoryFactory;
    RepositoryFactory<JpdFeatureStorageInfoRepository> storageInfoRepositoryFactory;
    RepositoryFactory<JpdFeatureLifecycleLinkRepository> lifecycleLinkRepositoryFactory;

    @Inject
    public JpdFeatureReadRepositoryFacade(
        DataSource dataSource,
        IdGenerator idGenerator,
        JpdIdSupplier localJpdIdSupplier) {
        // Delegates to the package-level all-args constructor, passing constructor references as
        // the factories and a fresh DatabaseJobRunner.
        this(dataSource, idGenerator, localJpdIdSupplier, new DatabaseJobRunner(),
            JpdRepository::new, JpdServiceNodeRepository::new, JpdTagRepository::new,
            JpdLicenseRepository::new,
            JpdIssueRepository::new, JpdVersionRepository::new, CustomJpdUrlRepository::new, JpdFeatureStorageInfoRepository::new, JpdFeatureLifecycleLinkRepository::new);
    }

    @Override
    public List<org.jalrenor.mc.jpd.model.Jpd> findAll() {
        // Every detail loader runs once per JPD, so a list of n JPDs issues several queries for
        // each one, all on the connection held by this job.
        return databaseJobRunner.runJob(dataSource, connection -> jpdRepositoryFactory
            .create(connection, idGenerator)
            .findAll().stream()
            .map(this::createModel)
            .map(jpd -> loadJpdDetails(connection, jpd))
            .collect(Collectors.toList()));
    }

    @Override
    public List<org.jalrenor.mc.jpd.model.Jpd> search(String namePattern, String tagPattern,
        String urlPattern) {
        return databaseJobRunner.runJob(dataSource, connection -> jpdRepositoryFactory
            .create(connection, idGenerator)
            .search(JpdRepository.Filters.builder()
                .namePattern(namePattern)
                .tagPattern(tagPattern)
                .urlPattern(urlPattern)
                .build())
            .stream()
            .map(this::createModel)
            .map(jpd -> loadJpdDetails(connection, jpd))
            .collect(Collectors.toList()));
    }

    @Override
    public void loadServicesAndUpdateStatusAndVersion(org.jalrenor.mc.jpd.model.Jpd jpd){
        // Opens its own connection instead of using the runner; try-with-resources closes it, and
        // any SQLException, including from getConnection or close, becomes
        // UnrecoverableRepositoryException.
        try (Connection connection = dataSource.getConnection()) {
            loadServicesAndUpdateStatus(connection, jpd);
            loadJpdVersion(connection, jpd);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void loadServicesAndUpdateStatus(Connection connection,
        org.jalrenor.mc.jpd.model.Jpd jpd) {
        JpdServiceNodeRepository jpdServiceNodeRepository = jpdServiceNodeRepositoryFactory.create(
            connection);
        // The helper receives this JPD's service nodes and issues together and updates the model
        // in place.
        JpdFeatureServicesAndStatusHelper.loadServicesAndUpdateStatus(
            jpdServiceNodeRepository.findByJpdId(jpd.getId()), loadJpdIssues(connection, jpd), jpd);
    }

    @Override
    public Optional<org.jalrenor.mc.jpd.model.Jpd> findByJpdId(final JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JpdRepository repository = jpdRepositoryFactory.create(connection, idGenerator);
            Jpd jpd = repository.findByJpdId(jpdId.getKey());

            // A null row means no such JPD and becomes an empty Optional rather than an exception.
            if (jpd == null) {
                return Optional.empty();
            }

            org.jalrenor.mc.jpd.model.Jpd jpdModel = createModel(jpd);
            // The return value is ignored because loadJpdDetails mutates jpdModel in place.
            loadJpdDetails(connection, jpdModel);
            return Optional.of(jpdModel);
        });
    }

    private org.jalrenor.mc.jpd.model.Jpd createModel(Jpd jpd) {
        try {
            // InvalidJpdBaseUrlException is checked, so it is rethrown as a runtime exception;
            // that is what lets createModel be used as map(this::createModel) inside the streams
            // above.
            return RESPONSE_MAPPER.map(jpd, isLocalJpd(jpd));
        } catch (InvalidJpdBaseUrlException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private boolean isLocalJpd(Jpd jpd) {
        // A row without a jpdId is never local; otherwise its key, wrapped by JpdId.of, is
        // compared with the supplier's current value, which is fetched once per row.
        return Optional.ofNullable(jpd.getJpdId())
            .map(jpdIdKey -> localJpdIdSupplier.get().equals(JpdId.of(jpdIdKey)))
            .orElse(false);
    }

    @Override
    public boolean exists(JpdId jpdId) {
        return databaseJobRunner.runJob(dataSource, connection -> jpdRepositoryFactory
            .create(connection, idGenerator)
            .exists(jpdId.getKey()));
    }

    @Override
    public boolean existsJpdLifeCycleLink(org.jalrenor.mc.jpd.model.Jpd jpd) {
        return databaseJobRunner.runJob(dataSource, connection -> {
            JpdFeatureLifecycleLinkRepository repository = lifecycleLinkRepositoryFactory.create(connection);
            // True exactly when a lifecycle link row exists for this JPD's id.
            return repository.findByJpdId(jpd.getId()).isPresent();
        });
    }

    @Override
    public void checkJpdHashAndNameAndUrl(org.jalrenor.mc.jpd.model.Jpd jpd)  {
        try (Connection connection = dataSource.getConnection()) {
            JpdRepository jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);
            // Checks run in the order hash, name, URL, and the first clash throws, so a JPD that
            // clashes on both hash and name reports the hash message.
            checkDuplicateJpdHash(jpd, jpdRepository);
            checkDuplicateJpdName(jpd, jpdRepository);
            checkDuplicateJpdUrl(jpd, jpdRepository);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void checkDuplicateJpdHash(
        org.jalrenor.mc.jpd.model.Jpd jpd, JpdRepository jpdRepository) {
        Jpd byHash = jpdRepository.findByHash(jpd.getHash().getValue());
        // A match counts only if it has an id that differs from this JPD's id, so re-checking a
        // stored JPD against itself passes; if jpd.getId() is null, any match with an id is a
        // conflict.
        if ((byHash != null) && (byHash.getJpdId() != null) && !byHash.getJpdId()
            .equals(jpd.getId())) {
            // MessageFormat turns the doubled single quotes into literal quotes; this message
            // names the JPD already registered, not the incoming one.
            throw new JpdConflictException(MessageFormat.format(
                "This JPD has already been registered as ''{0}''.", byHash.getName()));
        }
    }

    private void checkDuplicateJpdName(org.jalrenor.mc.jpd.model.Jpd jpd,
        JpdRepository jpdRepository) {
        Jpd byName = jpdRepository.findByName(jpd.getName());
        if ((byName != null) && (byName.getJpdId() != null) && !byName.getJpdId()
            .equals(jpd.getId())) {
            // Unlike the hash check, this message and the URL one quote the incoming JPD's own
            // value.
            throw new JpdConflictException(
                MessageFormat.format("A JPD named ''{0}'' already exists.", jpd.getName()));
        }
    }

    private void checkDuplicateJpdUrl(org.jalrenor.mc.jpd.model.Jpd jpd,
        JpdRepository jpdRepository) {
        Jpd byUrl = jpdRepository.findByUrl(jpd.getUrl().getRawValue());
        if ((byUrl != null) && (byUrl.getJpdId() != null) && !byUrl.getJpdId()
            .equals(jpd.getId())) {
            throw new JpdConflictException(MessageFormat.format(
                "A JPD with the URL ''{0}'' already exists.", jpd.getUrl().getRawValue()));
        }
    }

    private org.jalrenor.mc.jpd.model.Jpd loadJpdDetails(Connection connection,
        org.jalrenor.mc.jpd.model.Jpd jpd) {
        // Services and status are loaded first, and the base URL step later overwrites the baseUrl
        // that the mapper set.
        loadServicesAndUpdateStatus(connection, jpd);
        loadTags(connection, jpd);
        loadLicenses(connection, jpd);
        loadJpdVersion(connection, jpd);
        loadJpdBaseUrl(connection, jpd);
        loadStorageInfo(connection, jpd);
        loadLifecycleLink(connection, jpd);
        return jpd;
    }

    private void loadTags(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        // addAll appends to the model's own tag collection, so getTags must return a mutable
        // collection.
        jpd.getTags().addAll(jpdTagRepositoryFactory
            .create(connection)
            .find(jpd.getId()));
    }

    private void loadLicenses(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        Collection<JpdLicense> licenses = jpdLicenseRepositoryFactory
            .create(connection)
            .findByJpdId(jpd.getId());
        // Licenses are replaced wholesale with the mapped collection rather than appended.
        jpd.setLicenses(JpdLicensesMapper.INSTANCE.map(licenses));

    }

    private Collection<JpdIssue> loadJpdIssues(Connection connection,
        org.jalrenor.mc.jpd.model.Jpd jpd) {
        return jpdIssueRepositoryFactory
            .create(connection)
            .findByJpdId(jpd.getId());
    }

    private void loadJpdVersion(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        // If there is no version row, any version already on the model is left as it is.
        jpdVersionRepositoryFactory
            .create(connection)
            .findByJpdId(jpd.getId())
            .ifPresent(jpd::setVersion);
    }

    private void loadJpdBaseUrl(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        CustomJpdUrlRepository repository = customJpdUrlRepositoryFactory.create(connection);
        // A stored custom URL takes precedence; otherwise this falls back to the raw URL, which is
        // the same value the mapper already put in baseUrl.
        final String baseUrl = repository.findByJpdId(jpd.getId())
                .orElse(jpd.getUrl().getRawValue());
        jpd.setBaseUrl(baseUrl);
    }

    private void loadStorageInfo(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        JpdFeatureStorageInfoRepository repository = storageInfoRepositoryFactory.create(connection);
        // Storage is only set when a row exists; otherwise the model keeps its mapped value.
        repository.findByJpdId(jpd.getId())
                .ifPresent(jpd::setStorage);
    }

    private void loadLifecycleLink(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) {
        JpdFeatureLifecycleLinkRepository repository = lifecycleLinkRepositoryFactory.create(connection);
        // The cold flag and cold link are set together and only when a link row exists; otherwise
        // both keep whatever the mapper built.
        repository.findByJpdId(jpd.getId()).ifPresent(lifecycleLink -> {
            jpd.setCold(lifecycleLink.isCold());
            jpd.setColdLink(lifecycleLink.getColdLink());
        });
    }
}
