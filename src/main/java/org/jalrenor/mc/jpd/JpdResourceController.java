/*
 * Registers, updates, looks up and deletes platform deployment records. It is generic over the
 * request and response types, so callers pass mapping functions in both directions. Register and
 * update check credentials, map the request to a ChangeRequest and probe the target URL for server
 * details, which decides whether the JPD strategy or the legacy service strategy does the
 * persistence work. Lookups turn an absent record into a 404. Delete also resets project allotment
 * and publishes JpdsChanged on the cluster event bus.
 */
package org.jalrenor.mc.jpd;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.text.MessageFormat;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.clients.details.ServerDetailsClient;
import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.jalrenor.mc.clients.rest.RestException;
import org.jalrenor.mc.events.JpdsChanged;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.mc.jpd.utils.JpdIdHelper;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;

@Slf4j
@RequiredArgsConstructor
public class JpdResourceController<RESPONSE, REQUEST extends HasCredentials> {
    /**
     * {0} receives the raw id string, so for id "abc" the message reads "Jpd with id abc was not
     * found."
     */
    public static final String JPD_NOT_FOUND = "Jpd with id {0} was not found.";
    private static final String BAD_CREDENTIALS_MESSAGE = "Provide either a token or a username/password pair.";
    private final JpdSaasHelper jpdSaasHelper;
    private final ServerDetailsClientProvider serverDetailsClientProvider;
    private final JpdReadRepository jpdReadRepository;
    private final JpdWriteRepository jpdWriteRepository;
    private final JpdIdSupplier localJpdIdSupplier;
    private final ClusterEventBus eventBus;
    private final RegisterLegacyServiceStrategy registerLegacyServiceStrategy;
    private final RegisterJpdStrategy registerJpdStrategy;
    private final JpdProjectAllotmentHandler jpdProjectAllotmentHandler;

    /**
     * Builds both strategies from the same event bus and repositories the controller uses, and
     * shares the remote client provider between the JPD strategy and the allotment handler.
     */
    public JpdResourceController(final JpdReadRepository jpdReadRepository,
                                 final JpdWriteRepository jpdWriteRepository,
                                 final RemoteJpdClientProvider remoteJpdClientProvider,
                                 final LegacyClientProvider legacyClientProvider,
                                 final ServerDetailsClientProvider serverDetailsClientProvider,
                                 final ClusterEventBus eventBus,
                                 final JpdIdSupplier localJpdIdSupplier,
                                 final JpdSaasHelper jpdSaasHelper,
                                 final ProjectService projectService) {
        this(jpdSaasHelper,
                serverDetailsClientProvider,
                jpdReadRepository,
                jpdWriteRepository,
                localJpdIdSupplier,
                eventBus,
                new RegisterLegacyServiceStrategy(eventBus, jpdReadRepository, jpdWriteRepository, legacyClientProvider),
                new RegisterJpdStrategy(eventBus, jpdReadRepository, jpdWriteRepository, remoteJpdClientProvider, projectService),
                new JpdProjectAllotmentHandler(remoteJpdClientProvider));
    }

    public RESPONSE register(final REQUEST request,
                             final Function<REQUEST, ChangeRequest> requestMapper,
                             final Function<Jpd, RESPONSE> responseMapper) {
        // Requests with mixed or no credentials, as HasCredentials judges them, are rejected
        // before any mapping or remote call.
        if (HasCredentials.mixedCredentials(request) || HasCredentials.noCredentials(request)) {
            throw new BadRequestException(BAD_CREDENTIALS_MESSAGE);
        }
        try {
            ChangeRequest changeRequest = requestMapper.apply(request);
            ServerDetailsResult serverDetailsResult = getServerDetails(changeRequest);
            Jpd jpd;
            if (serverDetailsResult.isJpd()) {
                // The SaaS flag is read from the current request each time register runs.
                jpd = registerJpdStrategy.register(changeRequest, jpdSaasHelper.isSaasRequest());
            } else {
                jpd = registerLegacyServiceStrategy.register(changeRequest, jpdSaasHelper.isSaasRequest());
            }
            return responseMapper.apply(jpd);
        } catch (InvalidJpdBaseUrlException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (RestException e) {
            throw new BadRequestException("Unable to add Platform Deployment", e);
        }
    }

    public void update(REQUEST request, String jpdId, Function<REQUEST, ChangeRequest> requestMapper) {
        // Unlike register, a request with no credentials is accepted here, and the record must
        // already exist or NotFoundException propagates before mapping.
        if (HasCredentials.mixedCredentials(request)) {
            throw new BadRequestException(BAD_CREDENTIALS_MESSAGE);
        }
        final Jpd currentJpd = findByJpdIdOrFail(jpdId);
        try {
            ChangeRequest changeRequest = requestMapper.apply(request);
            // The home JPD skips the remote probe and always uses the JPD strategy. Any other
            // record is re-probed at the URL in the change request, so a new URL can switch which
            // strategy handles the update.
            if (isLocalJpd(JpdId.of(currentJpd.getId()))) {
                registerJpdStrategy.update(changeRequest, currentJpd);
            } else {
                ServerDetailsResult serverDetailsResult = getServerDetails(changeRequest);
                if (serverDetailsResult.isJpd()) {
                    registerJpdStrategy.update(changeRequest, currentJpd);
                } else {
                    registerLegacyServiceStrategy.update(changeRequest, currentJpd);
                }
            }
        } catch (InvalidJpdBaseUrlException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (RestException e) {
            throw new BadRequestException("Unable to update Platform Deployment", e);
        }
    }

    private boolean isLocalJpd(JpdId jpdId) {
        return localJpdIdSupplier.get().equals(jpdId);
    }

    public void deleteJpd(String jpdId) {
        // The id is validated, the home JPD is refused and the record is loaded (404 if absent)
        // before any side effect. Allotment is then reset while the record still exists, and only
        // afterwards are the row deleted and the strategy cleanup run.
        JpdId id = JpdIdHelper.requireValidJpdId(jpdId);
        if (localJpdIdSupplier.get().equals(id)) {
            throw new BadRequestException("Cannot delete home JPD");
        }
        Jpd jpd = findByJpdIdOrFail(jpdId);
        jpdProjectAllotmentHandler.resetProjectAllotment(jpd);
        jpdWriteRepository.deleteByJpdId(id);
        registerJpdStrategy.delete(jpd);
        log.debug("Sending event to start monitoring.");
        eventBus.submit(JpdsChanged.INSTANCE);
    }

    public RESPONSE getByJpdId(String jpdId, Function<Jpd, RESPONSE> responseMapper) {
        Jpd jpd = findByJpdIdOrFail(jpdId);
        return responseMapper.apply(jpd);
    }

    public Jpd findByJpdIdOrFail(String jpdId) {
        JpdId id = JpdIdHelper.requireValidJpdId(jpdId);
        return jpdReadRepository.findByJpdId(id).orElseThrow(() -> new NotFoundException(MessageFormat.format(JPD_NOT_FOUND, jpdId)));
    }

    /**
     * Wrapping the request URL as a platform base URL can throw InvalidJpdBaseUrlException, and
     * the callers use isJpd() on the result to choose a strategy.
     */
    private ServerDetailsResult getServerDetails(ChangeRequest changeRequest) throws InvalidJpdBaseUrlException {
        ServerDetailsClient serverDetailsClient = serverDetailsClientProvider.get(JpdBaseUrl.ofPlatform(changeRequest.getUrl()));
        return serverDetailsClient.serverDetails();
    }

}
