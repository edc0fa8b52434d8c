/*
 * Registers and updates JPD records from change requests, keeping the stored record, the remote
 * access token, monitoring and project sharing in step. Registration derives a hash from the
 * remote access service and stores the record. It then pairs or joins for a token and signals
 * monitoring. Next it waits for topology, fetches the life-cycle link and may share the JPD with
 * projects. Updates rebuild the record from the current one, re-authenticate only non-local JPDs
 * that bring credentials, persist, then reconcile project shares. Every project-share call uses
 * one project key and identifies the resource by JPD name, so a rename must move the share.
 */
package org.jalrenor.mc.jpd;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;

import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.clients.utils.UrlUtils;
import org.jalrenor.mc.common.util.CollectionUtils;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.JpdRegisterRepositoryFacade;
import org.jalrenor.mc.jpd.internal.JpdLifeCycleUpdater;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.jpd.ui.v1.ChangeRequestMapper;
import org.jalrenor.mc.jpd.utils.TopologyWaitHelper;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceId;

@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RegisterJpdStrategy implements RegisterStrategy {

    private final ClusterEventBus eventBus;
    private final JpdRegisterRepositoryFacade jpdRegisterRepositoryFacade;
    private final TopologyWaitHelper topologyWaitHelper;
    private final JpdLifeCycleUpdater lifeCycleUpdater;
    private final RegisterJpdClientFacade registerJpdClientFacade;
    private final ProjectService projectService;

    /**
     * Sole project key passed to every ProjectService call in this class; within it a JPD's share
     * is looked up by the JPD's name.
     */
    private static final String DEFAULT_PROJECT_KEY = "default";

    /**
     * Builds the repository facade, topology helper, life-cycle updater and client facade from raw
     * repositories and the client provider; the package-level all-args constructor accepts those
     * collaborators directly instead.
     */
    public RegisterJpdStrategy(ClusterEventBus eventBus,
                               JpdReadRepository jpdReadRepository,
                               JpdWriteRepository jpdWriteRepository,
                               RemoteJpdClientProvider remoteJpdClientProvider,
                               ProjectService projectService) {
        this(eventBus,
                new JpdRegisterRepositoryFacade(jpdReadRepository, jpdWriteRepository),
                new TopologyWaitHelper(jpdReadRepository),
                new JpdLifeCycleUpdater(remoteJpdClientProvider, jpdReadRepository, jpdWriteRepository),
                new RegisterJpdClientFacade(remoteJpdClientProvider),
                projectService
        );
    }

    @Override
    public Jpd register(ChangeRequest request, boolean isSaas) throws InvalidJpdBaseUrlException {
        ChangeRequest.Credentials credentials = requireValidCredentials(request);
        JpdBaseUrl newUrl = JpdBaseUrl.ofPlatform(request.getUrl());
        // The hash needs an unauthenticated remote call, so an unreachable URL fails here before
        // anything is stored.
        JpdHash jpdHash = getJpdHash(newUrl);

        Jpd jpd = toJpd(request, jpdHash, isSaas);
        // The record is saved before pairing so it has an id for logging and so the later calls
        // receive a stored JPD; the FailedToJoinException handler below deletes it again.
        jpdRegisterRepositoryFacade.addJpd(jpd);
        JpdId jpdId = JpdId.of(jpd.getId());
        log.info("JPD created: {}", jpdId);

        try {
            String accessToken;
            if (credentials.isPairing()) {
                accessToken = registerJpdClientFacade.pair(jpd, (ChangeRequest.PairingTokenCredentials) credentials);
            } else if (credentials.isJoinKey()) {
                accessToken = registerJpdClientFacade.join(jpd, (ChangeRequest.JoinKeyCredentials) credentials);
            } else {
                throw new IllegalArgumentException("Invalid credentials");
            }

            // The new token replaces the stored one before the monitoring event is submitted and
            // awaited.
            registerJpdClientFacade.replaceAccessToken(jpd, accessToken);
            log.debug("Sending event to start monitoring.");
            eventBus.submit(JpdsChanged.INSTANCE);
            topologyWaitHelper.waitForMonitoringResult(jpd);
            lifeCycleUpdater.fetchLifeCycleLink(jpd);
            // A caller-supplied SaaS flag of true is kept without asking the remote; otherwise the
            // remote answer is stored through an update that claims neither a URL nor a
            // credentials change.
            if (!isSaas) {
                jpd.setSaas(registerJpdClientFacade.isSaas(jpd));
                jpdRegisterRepositoryFacade.update(jpd, jpd.getUrl(), false, false);
            }
            log.info("JPD {} status is: {}", jpdId, jpd.getStatus());
            log.info("JPD {} has {} services", jpdId, jpd.getServices().size());

            log.info("JPD is shared with all projects: {}, any project: {}", request.isSharedWithAllProjects(), CollectionUtils.isNotNullOrEmpty(request.getSharedWithProjects()));
            // Sharing runs only when the all-projects flag is set or the project list is
            // non-empty; the JPD's share fields are set only after the share call succeeds, and
            // any failure becomes a 500.
            if (request.isSharedWithAllProjects() || CollectionUtils.isNotNullOrEmpty(request.getSharedWithProjects())) {
                try {
                    ProjectResourceEntity sharedProjectResource = ChangeRequestMapper.CHANGE_REQUEST_MAPPER.map(request);
                    projectService.shareJpdWithProjects(DEFAULT_PROJECT_KEY, sharedProjectResource);
                    jpd.setSharedWithProjects(request.getSharedWithProjects());
                    jpd.setSharedWithAllProjects(request.isSharedWithAllProjects());
                } catch (Exception e) {
                    log.error("Failed to share projects while adding JPD {}", jpd.getName(), e);
                    throw new InternalServerErrorException("Share JPD with projects failed");
                }
            }

            return jpd;
        } catch (FailedToJoinException e) {
            // Pair or join failure removes the just-stored record so no half-registered JPD
            // remains, then reports a 400.
            jpdRegisterRepositoryFacade.removeJpd(jpd);

            throw new BadRequestException("Failed to join the JPD. Are the credentials correct?", e);
        }
    }

    private JpdHash getJpdHash(JpdBaseUrl newUrl) {
        // The same remote access service id always yields the same hash, independent of how the
        // URL was written.
        ServiceId accessServiceId = registerJpdClientFacade.getAccessServiceIdUnauthenticated(newUrl);
        return JpdHash.ofUnhashed(accessServiceId.getFormattedString());
    }

    private JpdHash getJpdHash(JpdBaseUrl newUrl, Jpd currentJpd) {
        // Local JPDs keep their stored hash and make no remote call.
        if (currentJpd.getUrl().isLocal()) {
            return currentJpd.getHash();
        }
        return getJpdHash(newUrl);
    }

    private Jpd toJpd(ChangeRequest createJpdRequest, JpdHash jpdHash, boolean saas) throws InvalidJpdBaseUrlException {
        // requireValidCredentials throws on legacy credentials, so legacy is false whenever
        // execution reaches the URL creation.
        boolean legacy = requireValidCredentials(createJpdRequest).isLegacy();

        JpdBaseUrl jpdBaseUrl = JpdBaseUrl.create(createJpdRequest.getUrl(), legacy);
        Jpd.JpdBuilder jpdBuilder = Jpd.builder()
                .name(createJpdRequest.getName())
                .url(jpdBaseUrl)
                .baseUrl(jpdBaseUrl.getRawValue())
                .location(createJpdRequest.getLocation())
                .hash(jpdHash)
                .tags(createJpdRequest.getTags());
        // Only a true flag is written; false leaves the builder's default.
        if (saas) {
            jpdBuilder = jpdBuilder.saas(true);
        }

        return jpdBuilder
                .build();
    }

    private Jpd toJpd(ChangeRequest updateJpdRequest, Jpd currentJpd, JpdHash jpdHash) throws InvalidJpdBaseUrlException {
        JpdBaseUrl url = currentJpd.getUrl().isLocal()
                ? currentJpd.getUrl()
                : JpdBaseUrl.ofPlatform(updateJpdRequest.getUrl());

        // toBuilder carries over every field not set here, such as the id; legacy is forced to
        // false, which turns a legacy service into a JPD on update.
        return currentJpd.toBuilder()
                .name(updateJpdRequest.getName())
                .url(url)
                .baseUrl(url.getRawValue())
                .location(updateJpdRequest.getLocation())
                .hash(jpdHash)
                .legacy(false)
                .tags(updateJpdRequest.getTags())
                .build();
    }

    @Override
    public void update(ChangeRequest changeRequest, Jpd currentJpd) throws InvalidJpdBaseUrlException {
        if (currentJpd.isLegacy()) {
            log.info("Legacy Service {} becomes a JPD with URL {}", JpdId.of(currentJpd.getId()), changeRequest.getUrl());
        }

        ChangeRequest.Credentials credentials = requireValidOptionalCredentials(changeRequest);

        // The request URL is normalized before comparison with the stored raw value, so inputs
        // that normalize to the stored URL do not count as a URL change.
        boolean urlUpdate = !Objects.equals(currentJpd.getUrl().getRawValue(), UrlUtils.normalize(changeRequest.getUrl()));
        boolean credentialsUpdate = changeRequest.hasCredentials();

        // Local JPDs reject new credentials with a 400 and silently drop URL changes.
        if (currentJpd.getUrl().isLocal()) {
            if (credentialsUpdate) {
                throw new BadRequestException("Local JPD's token cannot be modified.");
            }
            if (urlUpdate) {
                log.debug("Ignoring update of Local JPD's URL");
                urlUpdate = false;
            }
        }
        // For non-local JPDs a changed URL without credentials is rejected with a 400.
        requireCredentialsWhenUrlUpdated(urlUpdate, credentialsUpdate);

        // ofPlatform is applied to the request URL even for local JPDs, whose hash and URL are
        // then taken from the current record anyway.
        JpdHash hash = getJpdHash(JpdBaseUrl.ofPlatform(changeRequest.getUrl()), currentJpd);
        Jpd updatedJpd = toJpd(changeRequest, currentJpd, hash);


        // Here credentials exist and the JPD is non-local; in the else branch credentialsUpdate is
        // always false, because local JPDs with credentials were rejected above.
        if (!currentJpd.getUrl().isLocal() && credentialsUpdate) {
            if (credentials.isPairing()) {
                updateJpdAndTokensOrFail(
                        currentJpd,
                        () -> registerJpdClientFacade.pair(updatedJpd, (ChangeRequest.PairingTokenCredentials) credentials),
                        urlUpdate,
                        updatedJpd);
            } else if (credentials.isJoinKey()) {
                updateJpdAndTokensOrFail(
                        currentJpd,
                        () -> registerJpdClientFacade.join(updatedJpd, (ChangeRequest.JoinKeyCredentials) credentials),
                        urlUpdate,
                        updatedJpd);
            } else {
                throw new IllegalArgumentException("Invalid credentials");
            }
        } else {
            jpdRegisterRepositoryFacade.update(updatedJpd, currentJpd.getUrl(), urlUpdate, credentialsUpdate);
        }

        try {
            log.info("JPD is shared with all projects: {}, any project: {}", changeRequest.isSharedWithAllProjects(), CollectionUtils.isNotNullOrEmpty(changeRequest.getSharedWithProjects()));
            // Sharing is compared against the old name; a failure here becomes a 500 after the
            // record has already been persisted.
            updateSharedProjects(changeRequest, currentJpd);
        } catch (Exception e) {
            log.error("Failed to update shared projects for JPD {}", currentJpd.getName(), e);
            throw new InternalServerErrorException("Shared projects update failed");
        }

        log.debug("Sending event to start monitoring.");
        // Monitoring is notified only after persistence and sharing both succeed.
        eventBus.submit(JpdsChanged.INSTANCE);
    }

    private void updateSharedProjects(ChangeRequest changeRequest, Jpd existingJpd) {
        // we only need to update the project share settings if they have changed OR the destination name has changed
        boolean isNameChanged = !existingJpd.getName().equals(changeRequest.getName());
        log.info("JPD name changed: {}, isPublicApiRequest: {}", isNameChanged, changeRequest.isPublicApiRequest());
        // Non-public-API requests carry the full share settings, which are rewritten when the name
        // or the settings differ; public API requests leave settings alone and only move an
        // existing share on rename.
        if (!changeRequest.isPublicApiRequest()) {
            ProjectResourceEntity updatedProjectResource = ChangeRequestMapper.CHANGE_REQUEST_MAPPER.map(changeRequest);
            if (isNameChanged || projectService.isSharedProjectsChanged(existingJpd.getName(), updatedProjectResource)) {
                // The share under the new name is written before the old-name resource is removed.
                projectService.shareJpdWithProjects(DEFAULT_PROJECT_KEY, updatedProjectResource);
                if (isNameChanged) {
                    projectService.removeProjectResource(DEFAULT_PROJECT_KEY, existingJpd.getName());
                }
            }
        } else {
            if (isNameChanged) {
                // only need to move the existing project share to the new destination name
                Map<String, ProjectResourceEntity> sharedProjectResources = projectService.fetchJpdDestinationsForProject(DEFAULT_PROJECT_KEY);
                ProjectResourceEntity sharedProjectResource = sharedProjectResources.get(existingJpd.getName());
                // No existing share under the old name means there is nothing to move.
                if (sharedProjectResource == null) {
                    return;
                }
                sharedProjectResource.setResourceName(changeRequest.getName());
                projectService.shareJpdWithProjects(DEFAULT_PROJECT_KEY, sharedProjectResource);
                projectService.removeProjectResource(DEFAULT_PROJECT_KEY, existingJpd.getName());
            }
        }
    }

    @Override
    public void delete(Jpd jpd) {
        // Deletion here only removes the JPD's project share resource.
        projectService.removeProjectResource(DEFAULT_PROJECT_KEY, jpd.getName());
    }

    private void requireCredentialsWhenUrlUpdated(boolean urlUpdate, boolean credentialsUpdate) {
        if (urlUpdate && !credentialsUpdate) {
            throw new BadRequestException("JPD credentials must be provided when its URL is modified.");
        }
    }

    private void updateJpdAndTokensOrFail(Jpd currentJpd,
                                          AccessTokenProvider accessTokenProvider,
                                          boolean urlUpdate,
                                          Jpd updatedJpd) {
        try {
            // The token is obtained before persisting, so a failed pair or join throws before the
            // stored record changes.
            String accessToken = accessTokenProvider.get();
            jpdRegisterRepositoryFacade.update(updatedJpd, currentJpd.getUrl(), urlUpdate, true);

            registerJpdClientFacade.replaceAccessToken(updatedJpd, accessToken);
        } catch (FailedToJoinException e) {
            throw new BadRequestException("Failed to join the JPD. Are the credentials correct?", e);
        }
    }

    /**
     * Exists because pair and join throw the checked FailedToJoinException, which a plain supplier
     * lambda cannot throw.
     */
    @FunctionalInterface
    private interface AccessTokenProvider {
        String get() throws FailedToJoinException;
    }

    private ChangeRequest.Credentials requireValidCredentials(ChangeRequest jpdUpdateRequest) {
        // Registration needs non-null, non-legacy credentials.
        if (jpdUpdateRequest.getCredentials() == null || jpdUpdateRequest.getCredentials().isLegacy()) {
            throw new BadRequestException("JPD requires Join Key or Token authentication.");
        }

        return jpdUpdateRequest.getCredentials();
    }

    private ChangeRequest.Credentials requireValidOptionalCredentials(ChangeRequest jpdUpdateRequest) {
        // Updates accept absent credentials but still reject legacy ones.
        if (jpdUpdateRequest.getCredentials() != null && jpdUpdateRequest.getCredentials().isLegacy()) {
            throw new BadRequestException("JPD requires Join Key or Token authentication.");
        }

        return jpdUpdateRequest.getCredentials();
    }
}
