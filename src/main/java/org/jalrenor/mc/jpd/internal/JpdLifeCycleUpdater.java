package org.jalrenor.mc.jpd.internal;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.RemoteJpdClient;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.lifecycle.LifecycleLinkResult;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.common.constants.VersionConstants;
import org.jalrenor.mc.common.util.VersionUtils;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;

@Slf4j
@SuppressWarnings("unused")
@AllArgsConstructor
public class JpdLifeCycleUpdater {

    private final RemoteJpdClientProvider jpdClientProvider;
    private final JpdReadRepository jpdReadRepository;
    private final JpdWriteRepository jpdWriteRepository;

    /**
     * Fetch the Lifecycle Link directly from the Remote Artifactory, if a Lifecycle Link does not exist yet for the Jpd
     *
     * Failures are not expected to prevent the Jpd registration. But we still log a warning
     *
     * @param jpd the Local Artifactory which is going to be registered, and is to be contacted for the 'lifecycleLink'
     */
    public void fetchLifeCycleLink(Jpd jpd) {
        var jpdId = JpdId.of(jpd.getId());
        // Looked up before the capability check so the else branches can tell "already exists"
        // apart from "version too low".
        boolean lifeCycleLinkExists = jpdReadRepository.existsJpdLifeCycleLink(jpd);
        if (lifecycleLinkCapable(jpd) && !lifeCycleLinkExists) {
            try {
                log.info("Requesting 'lifecycleLink' from {}", jpd.getUrl());
                RemoteJpdClient jpdClient = jpdClientProvider.getRemote(jpd.getUrl());
                // Errors reported through the callback are only logged and never rethrown, so
                // registration goes on.
                jpdClient.lifecycleLink()
                        .getLifecycleLink(RestCallbacks.delegate(entity -> handleSuccess(jpd, entity),
                                error -> log.warn("Unable to fetch the Lifecycle link (WARM/COLD) while registering JPD {}.", jpdId, error)));
            } catch (Exception e) {
                log.warn("Exception while fetching Lifecycle link (WARM/COLD) on registering JPD.", e);
            }
        } else if (lifeCycleLinkExists) {
            log.debug("Lifecycle link NOT fetched for JPD {}. Already exists!", jpdId);
        } else {
            log.debug("Lifecycle link NOT fetched for JPD {}. Version not yet fetched or below minimum version {}", jpdId, VersionConstants.LIFECYCLE_VERSION_REQUIRED);
        }
    }

    /**
     * Stores the link, then updates the given Jpd in memory. If the save throws, the flags on jpd
     * are left unchanged.
     */
    private void handleSuccess(Jpd jpd, LifecycleLinkResult result) {
        var jpdId = JpdId.of(jpd.getId());
        try {
            log.debug("Saving LifecycleLinkResult while registering JPD {}", jpdId);
            jpdWriteRepository.replaceJpdLifeCycleLink(jpdId, result);
            // Only COLD counts as cold. Any other storage type, including null, sets cold to
            // false.
            boolean cold = LifecycleLinkResult.StorageType.COLD == result.getStorageType();
            // update the given JPD with the fetched link state
            jpd.setCold(cold);
            jpd.setColdLink(jpdId);
        } catch (Exception e) {
            log.warn("Exception while saving Lifecycle Link for JPD {}.", jpdId, e);
        }
    }

    private boolean lifecycleLinkCapable(Jpd jpd) {
        // A null version means the version has not been fetched yet, so the JPD is treated as not
        // capable.
        return Objects.nonNull(jpd.getVersion()) && VersionUtils.isAtLeast(jpd.getVersion(), VersionConstants.LIFECYCLE_VERSION_REQUIRED);
    }
}
