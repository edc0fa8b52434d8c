/*
 * Exposes v1 JSON endpoints to list, fetch, create, update and delete JPDs. Each handler first
 * checks the caller from the Spring security context: the two reads require admin or project
 * admin, and the three writes require admin. Listing queries the read repository directly and maps
 * each result itself. Single fetch, create, update and delete go through the shared resource
 * controller, which receives the request and response mappers as functions. The path template's
 * version variable matches only the literal segment v1.
 */
package org.jalrenor.mc.jpd.pub.v1;

import static org.jalrenor.mc.jpd.pub.v1.ChangeRequestMapper.CHANGE_REQUEST_MAPPER;
import static org.jalrenor.mc.jpd.pub.v1.JpdResponseMapper.RESPONSE_MAPPER;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.jpd.JpdResourceController;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.springframework.security.core.context.SecurityContextHolder;

@Path("{version:v1}/jpds")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiredArgsConstructor(onConstructor_ = @Inject)
@Slf4j
public class JpdPublicResource {
    private final JpdReadRepository jpdReadRepository;
    private final JpdResourceController<JpdResponse, JpdRequest> jpdResourceController;
    private final AuthorizationService authorizationService;

    /**
     * Name, tag and url are regex-checked search terms passed to the repository, while status is
     * applied afterwards in memory. The search therefore returns every match regardless of status.
     */
    @GET
    public List<JpdResponse> getAll(@QueryParam("tag")  @Pattern(regexp = "^[a-z0-9-_*]+$") String tag,
                                    @QueryParam("name") @Pattern(regexp = "^[\\w-.*]+$") String name,
                                    @QueryParam("url") @Pattern(regexp = "^[\\w-.:/*]+$") String url,
                                    @QueryParam("status") String status) {
        // Authorization runs before status parsing, so a bad status from an unauthorized caller
        // reaches the authorization check first.
        authorizationService.assertAdminOrProjectAdmin(SecurityContextHolder.getContext().getAuthentication(), null);
        final JpdResponse.JpdStatusCode statusCode = parseStatusCode(status);
        return jpdReadRepository.search(name, tag, url)
                .stream()
                .map(JpdResponseMapper.RESPONSE_MAPPER::map)
                .filter(jpd -> statusCode == null || ((jpd.getStatus() != null) && jpd.getStatus().getCode() == statusCode))
                .collect(Collectors.toList());
    }

    /**
     * Returns null when no status was given, meaning no filter. Input is upper-cased before
     * valueOf, so "partial" matches PARTIAL. An unknown value logs the allowed names and throws
     * BadRequestException, giving the client a 400.
     */
    @Nullable
    private JpdResponse.JpdStatusCode parseStatusCode(String statusCodeAsString) {
        JpdResponse.JpdStatusCode statusCode;
        if (statusCodeAsString != null) {
            try {
                statusCode = JpdResponse.JpdStatusCode.valueOf(statusCodeAsString.toUpperCase());
            } catch (IllegalArgumentException e) {
                log.warn("'status' must be one of: {}", Arrays.stream(JpdResponse.JpdStatusCode.values()).
                        map(Enum::name).
                        collect(Collectors.joining(", ")));
                throw new BadRequestException("Invalid status code", e);
            }
        } else {
            statusCode = null;
        }
        return statusCode;
    }

    @GET
    @Path("{id}")
    public JpdResponse getByJpdId(@PathParam("id") @NotBlank String jpdId) {
        authorizationService.assertAdminOrProjectAdmin(SecurityContextHolder.getContext().getAuthentication(), null);
        // The response mapper is passed in so the controller can return the public JpdResponse
        // form.
        return jpdResourceController.getByJpdId(jpdId, RESPONSE_MAPPER::map);
    }

    @POST
    @ResponseStatus(Response.Status.CREATED)
    public JpdResponse addJpd(@NotNull @JsonSchema JpdRequest addJpdRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Creation uses both mappers: the body becomes a ChangeRequest flagged as a public-API
        // request, and the result comes back as a JpdResponse with status 201.
        return jpdResourceController.register(addJpdRequest, CHANGE_REQUEST_MAPPER::map, RESPONSE_MAPPER::map);
    }

    @PUT
    @Path("{id}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void updateJpd(@PathParam("id") @NotBlank String jpdId,
                          @NotNull  @JsonSchema JpdRequest updateJpdRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Only the request mapper is needed, since the endpoint answers 204 with no body.
        jpdResourceController.update(updateJpdRequest, jpdId, CHANGE_REQUEST_MAPPER::map);
    }

    @DELETE
    @Path("{id}")
    @ResponseStatus(Response.Status.NO_CONTENT)
    public void deleteJpd(@PathParam("id") @NotBlank String jpdId) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        jpdResourceController.deleteJpd(jpdId);
    }
}
