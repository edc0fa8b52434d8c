/*
 * Registers and updates legacy services that authenticate with username and password. Both
 * register and update follow the same order: check the credentials, fetch the version from the
 * remote service and check it, check admin rights, then fetch the service id, which becomes the
 * entry's hash. The resulting Jpd is always marked legacy and is stored through the repository
 * facade. After that, join contacts the service and announces the change on the cluster event bus,
 * which monitoring reacts to. It then blocks until the topology wait helper reports a monitoring
 * result.
 */
package org.jalrenor.mc.jpd;

import jakarta.ws.rs.BadRequestException;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.legacy.ArtifactoryVersionParser;
import org.jalrenor.mc.clients.legacy.VersionStatus;
import org.jalrenor.mc.clients.utils.UrlUtils;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.JpdRegisterRepositoryFacade;
import org.jalrenor.mc.jpd.ChangeRequest.BasicCredentials;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.jpd.utils.TopologyWaitHelper;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.Version;

import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.ARTIFACTORY_FROM_PLATFORM;
import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.LEGACY_SERVICE_UNKNOWN_VERSION;
import static org.jalrenor.mc.clients.legacy.VersionStatus.Status.UNSUPPORTED_LEGACY_SERVICE;

/**
 * The package-level all-args constructor takes the three helpers ready-made, while the public
 * constructor below builds them from repositories and a client provider.
 */
@Slf4j
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class RegisterLegacyServiceStrategy implements RegisterStrategy {

    /**
     * Carries JpdsChanged so monitoring picks up a newly stored or changed entry.
     */
    private final ClusterEventBus eventBus;
    private final JpdRegisterRepositoryFacade jpdRegisterRepositoryFacade;
    private final RegisterLegacyServiceClientFacade registerLegacyServiceClientFacade;
    private final TopologyWaitHelper topologyWaitHelper;

    /**
     * The same read repository feeds both the register facade and the topology wait helper, so the
     * wait sees the entries the facade reads.
     */
    public RegisterLegacyServiceStrategy(ClusterEventBus eventBus,
                                         JpdReadRepository jpdReadRepository,
                                         JpdWriteRepository jpdWriteRepository,
                                         LegacyClientProvider legacyClientProvider) {

        this(eventBus,
                new JpdRegisterRepositoryFacade(jpdReadRepository, jpdWriteRepository),
                new RegisterLegacyServiceClientFacade(legacyClientProvider),
                new TopologyWaitHelper(jpdReadRepository)
        );
    }

    @Override
    public Jpd register(ChangeRequest request, boolean isSaas) throws InvalidJpdBaseUrlException {
        // Anything other than basic credentials, including none, ends the request here with a 400.
        ChangeRequest.BasicCredentials auth = requireValidCredentials(request);
        // A malformed URL raises InvalidJpdBaseUrlException, which propagates to the caller.
        JpdBaseUrl legacyBaseUrl = JpdBaseUrl.ofLegacy(request.getUrl());
        Version version = registerLegacyServiceClientFacade.getVersion(legacyBaseUrl, auth.getUsername(), auth.getPassword());
        requireValidVersion(version);
        requireAdminPermission(legacyBaseUrl, auth);
        ServiceId accessServiceId = registerLegacyServiceClientFacade.getServiceId(legacyBaseUrl, auth.getUsername(), auth.getPassword());

        // The remote service id, in its formatted string form, becomes the entry's hash.
        Jpd legacyService = toJpd(
                request,
                JpdHash.ofUnhashed(accessServiceId.getFormattedString()),
                version,
                isSaas
        );

        jpdRegisterRepositoryFacade.addJpd(legacyService);

        JpdId jpdId = JpdId.of(legacyService.getId());
        log.info("Legacy Service created: {}", jpdId);

        join(legacyService, auth);
        log.info("Legacy Service {} status is: {}", jpdId, legacyService.getStatus());
        log.info("Legacy Service {} has {} services", jpdId, legacyService.getServices().size());

        return legacyService;
    }

    /**
     * A non-admin user becomes a 400 BadRequestException, the same error type as every other check
     * in this class.
     */
    private void requireAdminPermission(JpdBaseUrl legacyBaseUrl, BasicCredentials auth) {
        boolean isAdminUser = registerLegacyServiceClientFacade.isAdmin(
                legacyBaseUrl,
                auth.getUsername(),
                auth.getPassword());

        if (!isAdminUser) {
            throw new BadRequestException("Credentials do not provide 'admin' permission");
        }
    }

    @Override
    public void update(ChangeRequest changeRequest, Jpd currentJpd) throws InvalidJpdBaseUrlException {
        if (currentJpd.getUrl().isLocal()) {
            throw new BadRequestException("Local JPD cannot be a Legacy Service");
        }

        if (!currentJpd.isLegacy()) {
            log.info("JPD {} becomes a Legacy Service with URL {}", JpdId.of(currentJpd.getId()), changeRequest.getUrl());
        }

        // The stored raw URL is compared with the normalized request URL, so a request URL that
        // normalizes to the stored value does not count as a change.
        boolean urlUpdate = !Objects.equals(currentJpd.getUrl().getRawValue(), UrlUtils.normalize(changeRequest.getUrl()));
        boolean credentialsUpdate = changeRequest.hasCredentials();

        if (urlUpdate && !credentialsUpdate) {
            throw new BadRequestException("JPD credentials must be provided when its URL is modified.");
        }

        // Returns null when the request carries no credentials. Non-basic credentials are
        // rejected.
        BasicCredentials credentials = requireOptionalValidCredentials(changeRequest);
        JpdBaseUrl legacyBaseUrl = JpdBaseUrl.ofLegacy(changeRequest.getUrl());

        Version version = credentials != null
                ? registerLegacyServiceClientFacade.getVersion(legacyBaseUrl, credentials.getUsername(), credentials.getPassword())
                : registerLegacyServiceClientFacade.getVersion(legacyBaseUrl);

        requireValidVersion(version);

        if (credentials != null) {
            requireAdminPermission(legacyBaseUrl, credentials);
        }

        ServiceId accessServiceId = credentials != null
                ? registerLegacyServiceClientFacade.getServiceId(legacyBaseUrl, credentials.getUsername(), credentials.getPassword())
                : registerLegacyServiceClientFacade.getServiceId(legacyBaseUrl);

        Jpd updatedJpd = toJpd(
                currentJpd,
                changeRequest,
                JpdHash.ofUnhashed(accessServiceId.getFormattedString()),
                version
        );

        // The old URL and both flags go to the facade so it can tell what changed.
        jpdRegisterRepositoryFacade.update(updatedJpd, currentJpd.getUrl(), urlUpdate, credentialsUpdate);

        // join already submits JpdsChanged, so the event is sent directly only on the path without
        // join, and never twice.
        if (credentialsUpdate) {
            join(updatedJpd, credentials);
        } else {
            eventBus.submit(JpdsChanged.INSTANCE);
        }
    }

    @Override
    public void delete(Jpd jpd) {
    }

    /**
     * A null version means it could not be read. An unsupported or unknown legacy status is
     * refused, and so is an Artifactory that sits inside a platform, which must be registered by
     * its platform URL. Any other status passes.
     */
    private void requireValidVersion(Version version) {
        if (version == null) {
            throw new BadRequestException("Cannot determine Artifactory version");
        }

        VersionStatus versionStatus = ArtifactoryVersionParser.versionStatus(version);

        if (UNSUPPORTED_LEGACY_SERVICE == versionStatus.getStatus()
                || LEGACY_SERVICE_UNKNOWN_VERSION == versionStatus.getStatus()) {
            throw new BadRequestException("Unsupported Legacy Version: " + version);
        }

        if (versionStatus.getStatus() == ARTIFACTORY_FROM_PLATFORM) {
            throw new BadRequestException("JFrog Platform Deployment must be registered using the JFrog Platform base URL.");
        }
    }

    /**
     * The cast depends on isLegacy() being true only for BasicCredentials.
     */
    private BasicCredentials requireValidCredentials(ChangeRequest changeRequest) {
        if (changeRequest.getCredentials() != null && changeRequest.getCredentials().isLegacy()) {
            return (BasicCredentials) changeRequest.getCredentials();
        }
        throw new BadRequestException("Legacy Service requires Username/Password authentication.");
    }

    /**
     * A null credentials value passes through the cast as null, which callers treat as "no new
     * credentials".
     */
    private BasicCredentials requireOptionalValidCredentials(ChangeRequest changeRequest) {
        if (changeRequest.getCredentials() != null && !changeRequest.getCredentials().isLegacy()) {
            throw new BadRequestException("Legacy Service requires Username/Password authentication.");
        }
        return (BasicCredentials) changeRequest.getCredentials();
    }

    /**
     * Builds a fresh legacy entry. The URL is parsed again from the request, and its raw value is
     * stored as baseUrl.
     */
    private Jpd toJpd(ChangeRequest request, JpdHash jpdHash, Version version, boolean saas) throws InvalidJpdBaseUrlException {
        JpdBaseUrl baseUrl = JpdBaseUrl.ofLegacy(request.getUrl());
        return Jpd.builder()
                .name(request.getName())
                .url(baseUrl)
                .baseUrl(baseUrl.getRawValue())
                .version(version)
                .hash(jpdHash)
                .location(request.getLocation())
                .saas(saas)
                .legacy(true)
                .tags(request.getTags())
                .build();
    }

    /**
     * toBuilder keeps every field of the current entry that is not set here, such as id and the
     * saas flag. Name, location and tags are taken from the request even when they are null.
     */
    private Jpd toJpd(
            Jpd currentJpd,
            ChangeRequest jpdUpdateRequest,
            JpdHash jpdHash,
            Version version
    )
            throws InvalidJpdBaseUrlException {
        JpdBaseUrl baseUrl = JpdBaseUrl.ofLegacy(jpdUpdateRequest.getUrl());

        return currentJpd.toBuilder()
                .name(jpdUpdateRequest.getName())
                .version(version)
                .url(baseUrl)
                .baseUrl(baseUrl.getRawValue())
                .hash(jpdHash)
                .location(jpdUpdateRequest.getLocation())
                .legacy(true)
                .tags(jpdUpdateRequest.getTags())
                .build();
    }

    /**
     * The finally block sends JpdsChanged even if the remote join throws. In that case the
     * exception propagates and the monitoring wait below is skipped.
     */
    private void join(Jpd jpd, BasicCredentials auth) {
        try {
            log.debug("Initializing service {}", jpd.getUrl());
            registerLegacyServiceClientFacade.join(jpd, auth);
        } finally {
            log.debug("Sending event to start monitoring.");
            eventBus.submit(JpdsChanged.INSTANCE);
        }

        topologyWaitHelper.waitForMonitoringResult(jpd);
    }

}
