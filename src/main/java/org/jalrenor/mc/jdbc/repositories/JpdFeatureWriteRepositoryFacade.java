/*
 * Writes JPD records over JDBC by wrapping each public operation in a named DatabaseWriteJob. The
 * job runner executes it against the data source, either plainly (delete) or inside a transaction
 * (add, both updates, lifecycle link replace). Each job pairs a main step, which receives the
 * connection, with a failure handler that turns repository exceptions into JPD domain exceptions
 * or returns a flag to the runner. Add and both updates run every registered extension on the same
 * connection after the JPD row is written, so extension writes share that transaction.
 * Repositories are built per connection through factories rather than kept as fields.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.jpd.errors.JpdConflictException;
import org.jalrenor.mc.jpd.errors.JpdGoneException;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;
import org.mapstruct.factory.Mappers;

/**
 * Lombok generates a package-level constructor taking every collaborator, so the factories and job
 * runner can be swapped; the public injected constructor below fills in the defaults.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class JpdFeatureWriteRepositoryFacade implements JpdWriteRepository {

    /**
     * Obtained once through the MapStruct Mappers lookup and shared by all instances; it converts
     * the domain Jpd into the repository entity, with or without an explicit JpdId.
     */
    private static final JpdFeatureJpdToRepoMapper ENTITY_MAPPER = Mappers.getMapper(JpdFeatureJpdToRepoMapper.class);
    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final DatabaseJobRunner databaseJobRunner;
    /**
     * Unlike the other factories this one also takes the id generator, which the JPD repository
     * uses when creating rows.
     */
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<TokenRepository> tokenRepositoryFactory;
    private final RepositoryFactory<JpdFeatureLifecycleLinkRepository> jpdFeatureLifecycleRepositoryFactory;
    /**
     * Run in list order after each add or update; an empty list means only the JPD row itself is
     * written.
     */
    private final List<Extension> extensions;

    @Inject
    public JpdFeatureWriteRepositoryFacade(DataSource dataSource, IdGenerator idGenerator, Extension... extensions) {
        // List.of copies the varargs into an immutable list and throws on a null element; with no
        // extensions passed, the list is empty.
        this(dataSource, idGenerator, new DatabaseJobRunner(),
                JpdRepository::new, TokenRepository::new, JpdFeatureLifecycleLinkRepository::new,
                List.of(extensions)
        );
    }

    @Override
    public void deleteByJpdId(JpdId jpdId) {
        // Runs without a transaction because the main step is a single repository delete; the job
        // name uses the id value while the repository receives its key.
        databaseJobRunner.runJob(dataSource, DatabaseWriteJob.builder()
                .name(String.format("Delete JPD %s", jpdId.getValue()))
                .main(connection -> jpdRepositoryFactory.create(connection, idGenerator).deleteByJpdId(jpdId.getKey()))
                .failureHandler(getDeleteFailureHandler(jpdId))
                .build());
    }

    /**
     * A WriteOneRepositoryException, which the update handler reads as the JPD being gone, is
     * logged at debug and answered with true; any other exception returns false and is left to the
     * runner.
     */
    private DatabaseWriteJob.FailureHandler getDeleteFailureHandler(JpdId jpdId) {
        return repositoryException -> {
            if (repositoryException instanceof WriteOneRepositoryException) {
                log.debug("Conflict while deleting JPD {} : ignored safely", jpdId, repositoryException);
                return true;
            }
            return false;
        };
    }

    private DatabaseWriteJob.FailureHandler getAddFailureHandler() {
        return repositoryException -> {
            // A duplicate key on insert becomes a JpdConflictException thrown straight out of the
            // handler; other exceptions return false.
            if (repositoryException instanceof DuplicateKeyException) {
                throw new JpdConflictException(repositoryException);
            }
            return false;
        };
    }

    /**
     * Shared by both update methods and the lifecycle link replace, so a missing row in any of
     * them surfaces as JpdGoneException.
     */
    private DatabaseWriteJob.FailureHandler getUpdateFailureHandler() {
        return repositoryException -> {
            if (repositoryException instanceof DuplicateKeyException) {
                throw new JpdConflictException(repositoryException);
            }
            if (repositoryException instanceof WriteOneRepositoryException) {
                // The JPD to update no longer exists.
                throw new JpdGoneException(repositoryException);
            }
            return false;
        };
    }

    /**
     * @throws JpdConflictException if given JPD has same name, url or hash as one which already exists in database.
     */
    @Override
    public void addJpd(org.jalrenor.mc.jpd.model.Jpd jpd) {
        databaseJobRunner.runJobInTransaction(dataSource,
                DatabaseWriteJob.builder()
                        .name(String.format("Create JPD %s with tags.", jpd.getName()))
                        .main(connection -> {
                            // The row must be written first, because addJpd copies the generated
                            // id onto the model and extensions such as the tag extension read
                            // jpd.getId().
                            addJpd(jpd, connection);
                            runExtensions(connection, jpd);
                        })
                        .failureHandler(getAddFailureHandler())
                        .build());
    }

    private void addJpd(org.jalrenor.mc.jpd.model.Jpd jpd, Connection connection) throws DuplicateKeyException, TransactionDeadlockException {
        // The repository fills the entity's id during create; copying it back to the caller's
        // model is how the caller learns the new id.
        Jpd entity = ENTITY_MAPPER.map(jpd);
        jpdRepositoryFactory.create(connection, idGenerator)
                .create(entity);
        jpd.setId(entity.getJpdId());
        log.debug("JPD {} was created.", jpd.getId());
    }


    /**
     * @throws JpdConflictException if given JPD has same name, url or hash as one which already exists in database.
     */
    @Override
    public void updateJpd(org.jalrenor.mc.jpd.model.Jpd updatedJpd) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(String.format("Update %s", updatedJpd))
                .main(connection -> {
                    updateJpd(updatedJpd, connection);
                    runExtensions(connection, updatedJpd);
                })
                .failureHandler(getUpdateFailureHandler())
                .build());
    }

    private void updateJpd(org.jalrenor.mc.jpd.model.Jpd updatedJpd, Connection connection) throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        // Mapping with the model's own id makes the update target the existing row rather than a
        // new one.
        jpdRepositoryFactory.create(connection, idGenerator)
                .update(ENTITY_MAPPER.map(updatedJpd, JpdId.of(updatedJpd.getId())));
    }

    /**
     * @param currentUrl base url whose tokens are deleted
     * @throws JpdConflictException if given JPD has same name, url or hash as one which already exists in database.
     */
    @Override
    public void updateJpdAndRemoveTokens(JpdBaseUrl currentUrl, org.jalrenor.mc.jpd.model.Jpd updatedJpd) {
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(String.format("Update %s and delete its tokens", updatedJpd.getId()))
                .main(connection -> {
                    updateJpd(updatedJpd, connection);
                    // Tokens are deleted under the previous base URL, since that is the value they
                    // were stored with; doing it in the same transaction keeps row and tokens
                    // consistent if either step fails.
                    tokenRepositoryFactory.create(connection).deleteByJpdBaseUrl(currentUrl.getRawValue());
                    runExtensions(connection, updatedJpd);
                })
                .failureHandler(getUpdateFailureHandler())
                .build());
    }

    @Override
    public void replaceJpdLifeCycleLink(JpdId jpdId, LifecycleLinkResult lifecycleLinkResult) {
        // Uses the update handler, so a duplicate key raises JpdConflictException and a
        // WriteOneRepositoryException raises JpdGoneException here too.
        databaseJobRunner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                .name(String.format("Replace lifecycle link data of %s", jpdId))
                .main(connection -> jpdFeatureLifecycleRepositoryFactory.create(connection).replace(jpdId, lifecycleLinkResult))
                .failureHandler(getUpdateFailureHandler())
                .build());
    }

    private void runExtensions(Connection connection, org.jalrenor.mc.jpd.model.Jpd updatedJpd) throws RepositoryException {
        // An exception from any extension stops the loop, skips the later extensions and
        // propagates to the runner, which owns the transaction.
        for (Extension extension : extensions) {
            extension.run(connection, updatedJpd);
        }
    }

    @FunctionalInterface
    public interface Extension {

        void run(Connection connection, org.jalrenor.mc.jpd.model.Jpd jpd) throws RepositoryException;
    }

    /**
     * Makes sure every tag value on the JPD exists in the tag table, then rewrites the JPD's tag
     * links to match its tag list.
     */
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    public static class JpdTagsExtension implements Extension {

        private final RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
        private final RepositoryFactory<TagRepository> tagRepositoryFactory;

        public JpdTagsExtension() {
            this(JpdTagRepository::new, TagRepository::new);
        }

        @Override
        public void run(Connection connection, org.jalrenor.mc.jpd.model.Jpd updatedJpd) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
            TagRepository tagRepository = tagRepositoryFactory.create(connection);
            createTagsIfNeeded(tagRepository, updatedJpd);
            // Tags are created before linking so that the lookup in replaceTags finds all of them,
            // including those just inserted.
            replaceTags(connection, tagRepository, updatedJpd);
        }

        private void replaceTags(Connection connection, TagRepository tagRepository, org.jalrenor.mc.jpd.model.Jpd jpd) throws IntegrityViolationException, DuplicateKeyException, TransactionDeadlockException {
            JpdTagRepository jpdTagRepository = jpdTagRepositoryFactory.create(connection);
            List<Tag> tags = tagRepository.findByValues(jpd.getTags());
            // Removing every existing link before attaching makes the result match the current tag
            // list instead of adding to the old one.
            jpdTagRepository.delete(jpd.getId());
            jpdTagRepository.attach(jpd.getId(), tags);
        }

        void createTagsIfNeeded(TagRepository tagRepository, org.jalrenor.mc.jpd.model.Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
            if (CollectionUtils.isNullOrEmpty(jpd.getTags())) {
                return;
            }
            // Example: tags [a, b, c] with only a stored gives existing {a}; the copy {a, b, c}
            // minus existing leaves {b, c}, which are created. Repeated values in the list
            // collapse in the set and are created once.
            Set<String> existingTags = tagRepository.findByValues(jpd.getTags())
                    .stream()
                    .map(Tag::getValue)
                    .collect(Collectors.toSet());
            Set<String> tagsToCreate = new HashSet<>(jpd.getTags());
            tagsToCreate.removeAll(existingTags);
            for (String tagValue : tagsToCreate) {
                tagRepository.create(Tag.builder()
                        .value(tagValue)
                        .build());
            }
            // Also logs when nothing was created, printing an empty list.
            log.debug("Created tags: '{}'", String.join(",", tagsToCreate));
        }
    }

}
