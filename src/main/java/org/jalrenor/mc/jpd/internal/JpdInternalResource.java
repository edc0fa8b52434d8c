/*
 * Internal JSON endpoints for distribution support: listing all stored distributions, triggering
 * GPG key propagation and creating a pairing token for a proxy JPD. Every endpoint first asserts
 * that the current Spring Security authentication is a service admin, then delegates to a
 * repository or controller. Only the token endpoint translates failures: input errors and remote
 * 404s become 400 Bad Request, and other unreachable-remote errors become 500.
 */
package org.jalrenor.mc.jpd.internal;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.rest.UnreachableException;
import org.jalrenor.mc.clients.token.PairingTokenResponse;
import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.primitives.InvalidJpdIdException;
import org.jalrenor.primitives.JpdId;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
@Path("internal/{version:v1}")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JpdInternalResource {
    private final JpdDistributionRepository jpdDistributionRepository;
    private final PropagateKeysController propagateKeysController;
    private final PairingTokenController pairingTokenController;
    private final AuthorizationService authorizationService;

    @Inject
    public JpdInternalResource(
            JpdDistributionRepository jpdDistributionRepository,
            PropagateKeysController propagateKeysController,
            PairingTokenController pairingTokenController,
            AuthorizationService authorizationService) {

        this.jpdDistributionRepository = jpdDistributionRepository;
        this.propagateKeysController = propagateKeysController;
        this.pairingTokenController = pairingTokenController;
        this.authorizationService = authorizationService;
    }

    @GET
    @Path("/distribution/jpds/artifactories")
    public List<JpdDistributionResponse> getAllJpdDistribution() {
        // The admin check comes first, so the repository is queried only after it returns
        // normally.
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The shared mapper converts every stored distribution; no filtering or paging is applied
        // here.
        return JpdDistributionMapper.INSTANCE.map(jpdDistributionRepository.findAll());
    }

    @POST
    @Path("/distribution/gpg/propagate")
    public JpdPropagateKeysFullResponse propagateKeys(@NotNull @Valid JpdPropagateKeysRequest jpdPropagateKeysRequest) {
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        return propagateKeysController.triggerPropagateKeys(jpdPropagateKeysRequest);
    }

    @POST
    @Path("/service_trust/proxy/{id}/pairing")
    public PairingTokenResponse createToken(@PathParam("id")
                                                    String jpdId, @NotNull
                                            @JsonSchema
                                                    ProxyPairingTokenRequest request) {
        authorizationService.assertServiceAdmin(SecurityContextHolder.getContext().getAuthentication());
        try {
            // A malformed path id or bad request data surfacing as InvalidJpdIdException or
            // IllegalArgumentException is returned as 400 rather than a server error.
            return pairingTokenController.createToken(JpdId.of(jpdId), request);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (InvalidJpdIdException e) {
            throw new BadRequestException(e.getMessage(), e);
        } catch (UnreachableException e) {
            // A 404 from the remote JPD is treated as a client mistake and returned as 400; any
            // other unreachable failure is a 500.
            if (e.is404()) {
                throw new BadRequestException(e.getMessage(), e);
            } else {
                throw new InternalServerErrorException(e.getMessage(), e);
            }
        }
    }
}
