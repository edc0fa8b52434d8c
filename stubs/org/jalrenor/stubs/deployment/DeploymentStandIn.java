/*
 * Stand-in for a platform deployment (and, in legacy mode, for a legacy service): it is not a
 * real deployment. A small HTTP server the clients of org.jalrenor.mc.clients talk to on this
 * machine. Every answer is computed from the state it was started with and the requests since: it
 * checks join keys, pairing tokens, basic credentials and bearer tokens, mints HMAC-signed JWTs,
 * and keeps shared projects, trusted keys and the project allotment in memory.
 */
package org.jalrenor.stubs.deployment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;

@Slf4j
public final class DeploymentStandIn {

    static final String SCOPE_PAIRING = "service-trust:pairing-mc";
    static final String SCOPE_JOIN = "service-trust:join";
    static final String SCOPE_USER = "api";
    private static final long ACCESS_TOKEN_SECONDS = 365L * 24 * 3600;
    private static final long PAIRING_TOKEN_SECONDS = 600;

    private final ObjectMapper mapper = new ObjectMapper();
    private final byte[] secret = new byte[32];
    private final Settings settings;
    private final HttpServer server;
    /** ids (jti) of the pairing tokens created and not yet used */
    private final Set<String> openPairingTokens = ConcurrentHashMap.newKeySet();
    /** project key -> resource name -> resource */
    private final Map<String, Map<String, ObjectNode>> sharedProjects = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> trustedKeys = new ConcurrentHashMap<>();
    private final Set<String> allottedProjects = new ConcurrentSkipListSet<>();

    @Value
    @Builder
    public static class Settings {
        @Builder.Default
        String host = "127.0.0.1";
        /** 0 takes a free port */
        int port;
        /** the access service id, "<type>@<id>" */
        String serviceId;
        String joinKey;
        @Singular
        List<User> users;
        @Builder.Default
        String version = "7.100.0";
        boolean saas;
        /** WARM or COLD; null: no lifecycle link */
        String lifecycleStorageType;
        String lifecycleServiceId;
        boolean legacy;
    }

    /** "name:password:admin-flag" */
    public record User(String name, String password, boolean admin) {
        public static User parse(String value) {
            String[] parts = value.split(":", 3);
            if (parts.length < 2) {
                throw new IllegalArgumentException("A user is name:password[:admin], not " + value);
            }
            return new User(parts[0], parts[1], parts.length == 3 && Boolean.parseBoolean(parts[2]));
        }
    }

    private record Principal(String name, boolean admin) {
    }

    /** an answer with status 201 */
    private record Created(Object body) {
    }

    private static final class Failure extends RuntimeException {
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private DeploymentStandIn(Settings settings) throws IOException {
        if (settings.getServiceId() == null || !settings.getServiceId().matches("[^@]+@.+")) {
            throw new IllegalArgumentException("The service id is <type>@<id>");
        }
        this.settings = settings;
        new SecureRandom().nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress(settings.getHost(), settings.getPort()), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::handle);
    }

    public static DeploymentStandIn start(Settings settings) throws IOException {
        DeploymentStandIn standIn = new DeploymentStandIn(settings);
        standIn.server.start();
        log.info("Deployment stand-in ({}) listening on {}", settings.isLegacy() ? "legacy" : "platform", standIn.baseUrl());
        return standIn;
    }

    public String baseUrl() {
        return "http://" + settings.getHost() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * --port=N (required), --service-id=type@id (required), --host=127.0.0.1|localhost,
     * --join-key=K, --user=name:password:admin (repeatable), --version=V, --saas=true|false,
     * --lifecycle=WARM|COLD:linked-service-id, --legacy
     */
    public static void main(String[] args) throws IOException {
        Settings.SettingsBuilder builder = Settings.builder();
        for (String arg : args) {
            String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.substring(name.length() + (arg.contains("=") ? 1 : 0));
            switch (name) {
                case "--host" -> builder.host(value);
                case "--port" -> builder.port(Integer.parseInt(value));
                case "--service-id" -> builder.serviceId(value);
                case "--join-key" -> builder.joinKey(value);
                case "--user" -> builder.user(User.parse(value));
                case "--version" -> builder.version(value);
                case "--saas" -> builder.saas(Boolean.parseBoolean(value));
                case "--lifecycle" -> {
                    String[] link = value.split(":", 2);
                    builder.lifecycleStorageType(link[0].toUpperCase()).lifecycleServiceId(link.length > 1 ? link[1] : null);
                }
                case "--legacy" -> builder.legacy(true);
                default -> throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        DeploymentStandIn standIn = start(builder.build());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = route(exchange);
            if (answer == null) {
                status = 204;
            } else if (answer instanceof Created created) {
                status = 201;
                answer = created.body();
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = mapper.createObjectNode().put("error", failure.getMessage());
            if (status == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"deployment\", Bearer");
            }
        } catch (JsonProcessingException e) {
            status = 400;
            answer = mapper.createObjectNode().put("error", "Unreadable JSON: " + e.getOriginalMessage());
        } catch (RuntimeException e) {
            log.warn("Failed to answer {}", exchange.getRequestURI(), e);
            status = 500;
            answer = mapper.createObjectNode().put("error", String.valueOf(e.getMessage()));
        }
        try (exchange) {
            if (answer == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] body = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        List<String> path = Arrays.stream(exchange.getRequestURI().getRawPath().split("/"))
                .filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .toList();
        String route = method + " " + String.join("/", path);
        Principal principal = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        switch (route) {
            case "GET access/api/v1/service_id":
                return mapper.createObjectNode().put("service_id", settings.getServiceId());
            case "GET api/v1/version":
                requireUser(principal);
                return mapper.createObjectNode().put("version", settings.getVersion());
            case "GET api/v1/users/current":
                requireUser(principal);
                return mapper.createObjectNode().put("name", principal.name()).put("admin", principal.admin());
            case "POST api/v1/tokens":
                Principal user = requireUser(basicOnly(exchange, principal));
                return mapper.createObjectNode().put("access_token", accessToken(user.name(), SCOPE_USER, user.admin()));
            default:
                break;
        }
        if (settings.isLegacy()) {
            throw new Failure(404, "Not found: " + route);
        }
        JsonNode body = "GET".equals(method) || "DELETE".equals(method) ? null : mapper.readTree(exchange.getRequestBody());
        switch (route) {
            case "GET platform/api/v1/details":
                return mapper.createObjectNode().put("platform", true).put("version", settings.getVersion())
                        .put("service_id", settings.getServiceId());
            case "POST access/api/v1/join":
                if (settings.getJoinKey() == null || !settings.getJoinKey().equals(text(body, "join_key"))) {
                    throw new Failure(401, "Invalid join key");
                }
                return mapper.createObjectNode().put("access_token", accessToken("service-trust", SCOPE_JOIN, true));
            case "POST access/api/v1/pairing":
                JsonNode pairing = verify(text(body, "pairing_token"), "pairing");
                if (pairing == null || !openPairingTokens.remove(pairing.path("jti").asText())) {
                    throw new Failure(401, "Invalid or used pairing token");
                }
                return mapper.createObjectNode().put("access_token", accessToken("service-trust", SCOPE_PAIRING, true));
            case "POST access/api/v1/pairing_tokens":
                return pairingToken(requireAdmin(principal), text(body, "service_type"), text(body, "use_case"));
            case "GET config/api/v1/saas":
                requireUser(principal);
                return mapper.createObjectNode().put("saas", settings.isSaas());
            case "GET lifecycle/api/v1/link":
                requireUser(principal);
                if (settings.getLifecycleStorageType() == null) {
                    throw new Failure(404, "No lifecycle link");
                }
                return mapper.createObjectNode().put("storage_type", settings.getLifecycleStorageType())
                        .put("service_id", settings.getLifecycleServiceId());
            case "POST keys/api/v1/trusted":
                requireAdmin(principal);
                return new Created(trustKey(text(body, "alias"), text(body, "public_key")));
            case "GET projects/api/v1/allotment":
                requireUser(principal);
                return mapper.valueToTree(Map.of("projects", allottedProjects));
            case "DELETE projects/api/v1/allotment":
                requireAdmin(principal);
                allottedProjects.clear();
                return null;
            default:
                return projects(method, path, principal, body);
        }
    }

    /**
     * PUT projects/api/v1/allotment/{key}; GET projects/api/v1/shared/{key}/resources;
     * PUT and DELETE projects/api/v1/shared/{key}/resources/{name}.
     */
    private Object projects(String method, List<String> path, Principal principal, JsonNode body) {
        boolean underProjects = path.size() >= 5 && path.subList(0, 3).equals(List.of("projects", "api", "v1"));
        if (underProjects && path.size() == 5 && path.get(3).equals("allotment") && method.equals("PUT")) {
            requireAdmin(principal);
            allottedProjects.add(path.get(4));
            return mapper.valueToTree(Map.of("projects", allottedProjects));
        }
        if (!underProjects || !path.get(3).equals("shared") || path.size() < 6 || !path.get(5).equals("resources")) {
            throw new Failure(404, "Not found: " + method + " /" + String.join("/", path));
        }
        Map<String, ObjectNode> resources = sharedProjects.computeIfAbsent(path.get(4), k -> new ConcurrentHashMap<>());
        if (path.size() == 6 && method.equals("GET")) {
            requireUser(principal);
            // A project's destinations: its own resources, and those other projects share with it.
            List<ObjectNode> destinations = new ArrayList<>(resources.values());
            sharedProjects.forEach((owner, ownerResources) -> ownerResources.values().stream()
                    .filter(resource -> !owner.equals(path.get(4)) && isSharedWith(resource, path.get(4)))
                    .forEach(destinations::add));
            return destinations;
        }
        if (path.size() != 7) {
            throw new Failure(404, "Not found: /" + String.join("/", path));
        }
        requireAdmin(principal);
        String name = path.get(6);
        switch (method) {
            case "PUT" -> {
                if (!(body instanceof ObjectNode resource)) {
                    throw new Failure(400, "A resource is a JSON object");
                }
                resource.put("resource_name", name);
                resources.put(name, resource);
                return resource;
            }
            case "DELETE" -> {
                if (resources.remove(name) == null) {
                    throw new Failure(404, "No resource " + name + " in project " + path.get(4));
                }
                return null;
            }
            default -> throw new Failure(405, "Method not allowed");
        }
    }

    private static boolean isSharedWith(JsonNode resource, String projectKey) {
        if (resource.path("shared_with_all_projects").asBoolean()) {
            return true;
        }
        for (JsonNode project : resource.path("shared_projects")) {
            if (projectKey.equals(project.path("project_key").asText())) {
                return true;
            }
        }
        return false;
    }

    private ObjectNode trustKey(String alias, String publicKey) {
        if (alias == null || publicKey == null) {
            throw new Failure(400, "alias and public_key are required");
        }
        ObjectNode key = mapper.createObjectNode().put("alias", alias).put("public_key", publicKey);
        ObjectNode existing = trustedKeys.putIfAbsent(alias, key);
        if (existing != null && !existing.equals(key)) {
            throw new Failure(409, "Another key is trusted under alias " + alias);
        }
        return key;
    }

    private ObjectNode pairingToken(Principal creator, String serviceType, String useCase) {
        if (serviceType == null || useCase == null) {
            throw new Failure(400, "service_type and use_case are required");
        }
        String id = UUID.randomUUID().toString();
        ObjectNode claims = claims(creator.name(), id, PAIRING_TOKEN_SECONDS)
                .put("typ", "pairing").put("service_type", serviceType).put("use_case", useCase);
        openPairingTokens.add(id);
        return mapper.createObjectNode().put("token", sign(claims));
    }

    private String accessToken(String subject, String scope, boolean admin) {
        return sign(claims(subject, UUID.randomUUID().toString(), ACCESS_TOKEN_SECONDS)
                .put("typ", "access").put("scp", scope).put("adm", admin));
    }

    private ObjectNode claims(String subject, String id, long seconds) {
        long now = Instant.now().getEpochSecond();
        return mapper.createObjectNode().put("iss", settings.getServiceId()).put("sub", subject)
                .put("jti", id).put("iat", now).put("exp", now + seconds);
    }

    /**
     * @return null, or the principal of valid credentials; 401 for invalid ones
     */
    private Principal authenticate(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Basic ")) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new Failure(401, "Malformed basic credentials");
            }
            int colon = pair.indexOf(':');
            return settings.getUsers().stream()
                    .filter(u -> colon > 0 && u.name().equals(pair.substring(0, colon)) && u.password().equals(pair.substring(colon + 1)))
                    .findFirst()
                    .map(u -> new Principal(u.name(), u.admin()))
                    .orElseThrow(() -> new Failure(401, "Bad credentials"));
        }
        if (authorization.startsWith("Bearer ")) {
            JsonNode claims = verify(authorization.substring(7).trim(), "access");
            if (claims == null) {
                throw new Failure(401, "Invalid or expired token");
            }
            return new Principal(claims.path("sub").asText(), claims.path("adm").asBoolean());
        }
        throw new Failure(401, "Unsupported authorization");
    }

    private static Principal basicOnly(HttpExchange exchange, Principal principal) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Basic ") ? principal : null;
    }

    private static Principal requireUser(Principal principal) {
        if (principal == null) {
            throw new Failure(401, "Authentication required");
        }
        return principal;
    }

    private static Principal requireAdmin(Principal principal) {
        if (!requireUser(principal).admin()) {
            throw new Failure(403, principal.name() + " is not an admin");
        }
        return principal;
    }

    private static String text(JsonNode body, String field) {
        String value = body == null ? null : body.path(field).asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    private String sign(ObjectNode claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        try {
            String header = encoder.encodeToString(mapper.writeValueAsBytes(Map.of("alg", "HS256", "typ", "JWT")));
            String content = header + "." + encoder.encodeToString(mapper.writeValueAsBytes(claims));
            return content + "." + encoder.encodeToString(hmac(content));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the claims of a JWT this instance signed, of the given type and not expired; else null
     */
    private JsonNode verify(String token, String type) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1]))) {
                return null;
            }
            JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
            boolean valid = type.equals(claims.path("typ").asText())
                    && claims.path("exp").asLong() > Instant.now().getEpochSecond();
            return valid ? claims : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] hmac(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
