/*
 * Implements the JPD tag repository by running work through DatabaseJobRunner and creating
 * TagRepository and JpdTagRepository on each connection it is handed. The factories and runner
 * come in through the package-level constructor, so other implementations can be substituted.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.tags.ui.v1.TagRequest;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Slf4j
public class JpdFeatureTagRepositoryFacade implements org.jalrenor.mc.jpd.repository.JpdTagRepository {
    private final DataSource dataSource;
    private final DatabaseJobRunner databaseJobRunner;
    private final RepositoryFactory<JpdTagRepository> jpdTagRepositoryFactory;
    private final RepositoryFactory<TagRepository> tagRepositoryFactory;

    /**
     * Production wiring: a new runner, with repositories built through their connection
     * constructors.
     */
    @Inject
    public JpdFeatureTagRepositoryFacade(DataSource dataSource) {
        this(
                dataSource,
                new DatabaseJobRunner(),
                JpdTagRepository::new,
                TagRepository::new
        );
    }

    /**
     * Replaces a JPD's tags in one transaction. It looks up the requested tag values, removes
     * every existing link for the JPD, and then attaches the tags that were found. The lookup,
     * delete and attach share one connection so they commit or fail together.
     */
    @Override
    public void updateTags(Jpd jpd, List<TagRequest> tags) {
        List<String> tagValues = tags.stream().map(TagRequest::getTag).collect(Collectors.toList());
        databaseJobRunner.runJobInTransaction(
                dataSource,
                DatabaseWriteJob
                        .builder()
                        .name(String.format("Replace tags of %s: %s", jpd.getId(), tagValues))
                        .main(connection -> {
                            TagRepository tagRepository = tagRepositoryFactory.create(connection);
                            List<Tag> dbTags = tagRepository.findByValues(tagValues);

                            JpdTagRepository jpdTagRepository = jpdTagRepositoryFactory.create(connection);
                            // Deleting before attaching makes this a full replacement rather than
                            // an addition.
                            jpdTagRepository.delete(jpd.getId());
                            jpdTagRepository.attach(jpd.getId(), dbTags);
                        })
                        .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                        .build()
        );
    }

    @Override
    public boolean allTagsExist(List<TagRequest> tags) {
        // A single read, run through runJob rather than runJobInTransaction.
        return databaseJobRunner.runJob(dataSource, connection -> {
            List<String> tagValues = tags.stream().map(TagRequest::getTag).collect(Collectors.toList());
            return tagRepositoryFactory.create(connection).allTagsExist(tagValues);
        });
    }
}
