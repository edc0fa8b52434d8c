/*
 * A JAX-RS resource under ui/v1/jpds that lists, reads, registers, updates, deletes and tags JPDs,
 * and probes a remote platform's server details. Every endpoint first checks the caller taken from
 * the Spring Security context. Listing and single reads accept admins or project admins, and every
 * other endpoint requires an admin. Reads combine repository data with topology, project and
 * shared-project maps in mapToJpdResponse. Writes go to JpdResourceController together with the
 * request and response mappers. A project service failure surfaces as 500, and an invalid base URL
 * in a probe surfaces as 400.
 */
package org.jalrenor.mc.jpd.ui.v1;

import static jakarta.ws.rs.core.Response.Status.CREATED;
import static jakarta.ws.rs.core.Response.Status.NO_CONTENT;
import static org.jalrenor.mc.jpd.ui.v1.ChangeRequestMapper.CHANGE_REQUEST_MAPPER;
import static org.jalrenor.mc.jpd.ui.v1.JpdResponseMapper.RESPONSE_MAPPER;
import static org.jalrenor.mc.jpd.ui.v1.ServerDetailsResponseMapper.SERVER_DETAILS_RESPONSE_MAPPER;
import static org.jalrenor.mc.jpd.ui.v1.TestConnectivityResponseMapper.TEST_CONNECTIVITY_RESPONSE_MAPPER;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.jalrenor.mc.clients.projects.ProjectResourceEntity;
import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.jpd.JpdResourceController;
import org.jalrenor.mc.jpd.ProjectService;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdProjectRepository;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdTagRepository;
import org.jalrenor.mc.jpd.repository.JpdTopologyRepository;
import org.jalrenor.mc.jpd.utils.JpdIdHelper;
import org.jalrenor.mc.servercommon.api.JsonSchema;
import org.jalrenor.mc.servercommon.api.ResponseStatus;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.tags.ui.v1.TagRequest;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The {version:v1} pattern only matches the literal v1, so other versions do not reach this
 * resource.
 */
@Slf4j
@Path("ui/{version:v1}/jpds")
@Consumes("application/json")
@Produces("application/json")
public class JpdUiResource {

    private final JpdReadRepository jpdReadRepository;
    private final JpdTagRepository tagRepository;
    private final JpdTopologyRepository jpdTopologyRepository;
    private final JpdProjectRepository jpdProjectRepository;
    private final JpdIdSupplier localJpdIdSupplier;
    private final ServerDetailsClientProvider serverDetailsClientProvider;
    private final JpdResourceController<JpdResponse, JpdRequest> jpdResourceController;
    private final ProjectService projectService;
    private final AuthorizationService authorizationService;

    @Inject
    public JpdUiResource(JpdReadRepository jpdReadRepository,
            JpdTagRepository tagRepository,
            JpdTopologyRepository jpdTopologyRepository,
            JpdProjectRepository jpdProjectRepository,
            JpdIdSupplier localJpdIdSupplier,
            ServerDetailsClientProvider serverDetailsClientProvider,
            JpdResourceController<JpdResponse, JpdRequest> jpdResourceController,
            ProjectService projectService,
            AuthorizationService authorizationService) {

        this.jpdReadRepository = jpdReadRepository;
        this.tagRepository = tagRepository;
        this.jpdTopologyRepository = jpdTopologyRepository;
        this.jpdProjectRepository = jpdProjectRepository;
        this.localJpdIdSupplier = localJpdIdSupplier;
        this.serverDetailsClientProvider = serverDetailsClientProvider;
        this.jpdResourceController = jpdResourceController;
        this.projectService = projectService;
        this.authorizationService = authorizationService;
    }

    @GET
    public List<JpdResponse> getAll(@QueryParam("projectKey") String projectKey) {
        // The optional projectKey is passed to the check, so a project admin can be authorized for
        // that key.
        authorizationService.assertAdminOrProjectAdmin(SecurityContextHolder.getContext()
                .getAuthentication(), projectKey);

        // Topologies and project assignments are loaded once as maps keyed by JpdId and then
        // looked up per JPD, instead of being queried for each item.
        Map<JpdId, String> topologies = jpdTopologyRepository.findAll();
        Map<JpdId, Jpd.Projects> projects = jpdProjectRepository.findAll();
        Map<String, ProjectResourceEntity> projectResourceEntityMap = fetchProjectResourceEntities(projectKey);

        // With a blank projectKey every JPD is returned. Otherwise a JPD is kept only if its name,
        // not its id, is a key in the shared-project map. For example, with projectKey p1 and a
        // map holding only edge-a, the result is just the JPD named edge-a.
        return jpdReadRepository
                .findAll()
                .stream()
                .filter(jpd -> StringUtils.isBlank(projectKey)
                        || (!projectResourceEntityMap.isEmpty() && projectResourceEntityMap.containsKey(jpd.getName()))
                )
                .map(jpd -> mapToJpdResponse(jpd, topologies, projects, projectResourceEntityMap))
                .collect(Collectors.toList());
    }

    @GET
    @Path("{id}")
    public JpdResponse getByJpdId(@NotBlank @PathParam("id") String jpdId) {
        authorizationService.assertAdminOrProjectAdmin(SecurityContextHolder.getContext()
                .getAuthentication(), null);

        Jpd jpd = jpdResourceController.findByJpdIdOrFail(jpdId);
        // Shared-project data is fetched for the default project key. Topology and project maps
        // are passed as null, so those fields stay unset in a single-JPD response.
        Map<String, ProjectResourceEntity> projectResourceEntityMap = fetchProjectResourceEntities(ProjectService.DEFAULT_PROJECT_KEY);

        return mapToJpdResponse(jpd, null, null, projectResourceEntityMap);
    }

    @POST
    @ResponseStatus(CREATED)
    public JpdResponse addJpd(@NotNull @JsonSchema JpdRequest jpdAddRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());

        // register receives two mappers: one turns the request into the domain change, and the
        // other builds the reply. The endpoint answers 201.
        return jpdResourceController.register(
                jpdAddRequest,
                CHANGE_REQUEST_MAPPER::map,
                RESPONSE_MAPPER::map
        );
    }

    @PUT
    @Path("{id}")
    @ResponseStatus(NO_CONTENT)
    public void updateJpd(@NotBlank @PathParam("id") String jpdId, @NotNull @JsonSchema JpdRequest jpdUpdateRequest) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // Lookup, validation and persistence all happen inside the controller. The endpoint
        // answers 204 with no body.
        jpdResourceController.update(jpdUpdateRequest, jpdId, CHANGE_REQUEST_MAPPER::map);
    }

    @PUT
    @Path("{id}/tags")
    public Response attachTags(@NotBlank @PathParam("id") String jpdId, @NotNull @Valid List<TagRequest> tags) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());

        // The id is validated before lookup, and an unknown JPD gives 404. Every tag must exist
        // before updateTags runs, so a single unknown tag gives 400 and nothing is changed.
        JpdId id = JpdIdHelper.requireValidJpdId(jpdId);
        Jpd jpd = jpdReadRepository.findByJpdId(id).orElseThrow(() -> new NotFoundException(MessageFormat.format(JpdResourceController.JPD_NOT_FOUND, jpdId)));
        if (!tagRepository.allTagsExist(tags)) {
            throw new BadRequestException(MessageFormat.format("Not all tags exist: ''{0}''", tags));
        }
        tagRepository.updateTags(jpd, tags);

        return Response.noContent().build();
    }

    @GET
    @Path("jfmc")
    public JpdResponse getLocalJpd() {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // The id comes from the local supplier rather than the request. A missing record means the
        // service's own configuration is inconsistent, so this is reported as 500 rather than 404.
        JpdId jpdId = localJpdIdSupplier.get();

        Jpd jpd = jpdReadRepository
                .findByJpdId(jpdId)
                .orElseThrow(
                        () -> new InternalServerErrorException(
                                String.format("Local JPD ID is not valid: %s", jpdId)));

        // The response is mapped directly, without topology, project or shared-project enrichment.
        return RESPONSE_MAPPER.map(jpd);
    }

    @DELETE
    @Path("{id}")
    @ResponseStatus(NO_CONTENT)
    public void deleteJpd(@NotBlank @PathParam("id") String jpdId) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        jpdResourceController.deleteJpd(jpdId);
    }

    @POST
    @Path("test_connectivity")
    @Deprecated(since = "v1", forRemoval = true)
    public TestConnectivityResponse testConnectivity(@NotNull @JsonSchema TestConnectivityRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        // This endpoint runs the same probe as server_details and differs only in the response
        // mapper applied to the result.
        return TEST_CONNECTIVITY_RESPONSE_MAPPER.map(checkServerDetails(request.getJpdUrl()));
    }

    @POST
    @Path("server_details")
    public ServerDetailsResponse serverDetails(@NotNull @JsonSchema TestConnectivityRequest request) {
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        return SERVER_DETAILS_RESPONSE_MAPPER.map(checkServerDetails(request.getJpdUrl()));
    }

    /**
     * A null topologies or projects map means that field is skipped. A JPD missing from a non-null
     * map gets a null topology, and its projects are mapped from null.
     */
    private JpdResponse mapToJpdResponse(Jpd jpd,
            @Nullable Map<JpdId, String> topologies,
            @Nullable Map<JpdId, Jpd.Projects> projects,
            Map<String, ProjectResourceEntity> projectResourceEntityMap) {
        JpdResponse response = RESPONSE_MAPPER.map(jpd);
        // The Jpd's raw id is wrapped as a JpdId so it matches the keys of the topology and
        // project maps.
        JpdId jpdId = JpdId.of(jpd.getId());

        if (topologies != null) {
            response.setTopology(topologies.get(jpdId));
        }
        if (projects != null) {
            response.setProjects(JpdProjectsMapper.MAPPER.map(projects.get(jpdId)));
        }

        ProjectResourceEntity projectResourceEntity = projectResourceEntityMap.get(jpd.getName());

        // Shared-project data is keyed by JPD name. A JPD not found there gets an empty set and
        // sharedWithAllProjects false, never null.
        if (projectResourceEntity != null) {
            response.setSharedProjects(SharedProjectsMapper.MAPPER.map(projectResourceEntity.getSharedProjects()));
            response.setSharedWithAllProjects(projectResourceEntity.isSharedWithAllProjects());
        } else {
            response.setSharedProjects(Set.of());
            response.setSharedWithAllProjects(false);
        }

        return response;
    }

    private Map<String, ProjectResourceEntity> fetchProjectResourceEntities(String projectKey) {
        // Any exception from the project service is logged with the project key and rethrown as a
        // 500 with a generic message, so details stay in the log.
        try {
            return projectService.fetchJpdDestinationsForProject(projectKey);
        } catch (Exception e) {
            log.error("Failed to fetch jpd destinations for project {}", projectKey, e);
            throw new InternalServerErrorException("Shared projects fetch failed");
        }
    }

    private ServerDetailsResult checkServerDetails(String url) {
        try {
            // JpdBaseUrl.ofPlatform rejects a malformed URL with InvalidJpdBaseUrlException, which
            // becomes 400 with its message. Exceptions thrown by serverDetails itself are not
            // caught here.
            return serverDetailsClientProvider.get(JpdBaseUrl.ofPlatform(url)).serverDetails();
        } catch (InvalidJpdBaseUrlException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
