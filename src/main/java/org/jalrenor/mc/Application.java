/*
 * Reads a properties file and starts an HTTP server from it. start first applies the schema and
 * sets the token encryption key, because joining the home JPD reads and writes the database. It
 * then builds the clients and services, stores and joins the home JPD, and registers the resources
 * with those objects bound for injection. main then blocks until the process is stopped, and a
 * shutdown hook stops the server.
 */
package org.jalrenor.mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.ws.rs.ext.ContextResolver;
import lombok.extern.slf4j.Slf4j;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClient;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.common.util.ObjectMappers;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.DatabaseJobRunner;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureWriteRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdRepository;
import org.jalrenor.mc.jdbc.repositories.SqlTypeConverter;
import org.jalrenor.mc.jpd.ProjectService;
import org.jalrenor.mc.jpd.di.JpdFeatureBinder;
import org.jalrenor.mc.jpd.di.JpdInternalFeatureBinder;
import org.jalrenor.mc.jpd.internal.JpdInternalResource;
import org.jalrenor.mc.jpd.internal.PropagateKeysReader;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.pub.v1.JpdPublicResource;
import org.jalrenor.mc.jpd.ui.v1.JpdUiResource;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.mc.servercommon.api.ResponseStatusFilter;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.JpdIdSupplier;
import org.jalrenor.stubs.signin.BasicSignInFilter;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the service: reads the settings file given as argument, prepares the database and the
 * home JPD, and serves the UI, public and internal resources until stopped.
 */
@Slf4j
public final class Application {

    private Application() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly one argument is accepted, the path of the settings file; anything else exits
        // with status 2 before any work is done.
        if (args.length != 1) {
            System.err.println("Usage: Application <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        // The file is read as UTF-8, so non-ASCII values need no escapes, unlike Properties.load
        // on an InputStream.
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        HttpServer server = start(settings);
        // The hook stops the server without waiting for requests in flight when the JVM shuts
        // down.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        // Joining the current thread never returns, which keeps main alive while the server's own
        // threads handle requests.
        Thread.currentThread().join();
    }

    /**
     * Builds and starts the server; the caller stops it with shutdownNow.
     */
    public static HttpServer start(Properties settings) throws Exception {
        // The schema must exist before anything else runs, because joinHomeJpd reads and writes it
        // further down.
        DataSource dataSource = dataSource(settings);
        applySchema(dataSource);
        // The key is set statically before any token is written, because the home JPD's join
        // stores an encrypted token in the same method.
        SqlTypeConverter.setEncryptionKey(settings.getProperty("token.key"));

        JpdBaseUrl homeUrl = JpdBaseUrl.ofPlatform(settings.getProperty("home.url"));
        // When the setting is absent the timeout is 5000 ms; a value that is not an integer makes
        // parseInt throw, and startup stops.
        Timeouts timeouts = new Timeouts(Integer.parseInt(settings.getProperty("async.timeout.millis", "5000")));
        // JpdClients and LegacyClientProvider each create their own RestCaller and token store,
        // but both store tokens in the same database.
        JpdClients jpdClients = new JpdClients(dataSource, homeUrl, timeouts);
        LegacyClientProvider legacyClientProvider = new LegacyClientProvider(dataSource, timeouts);
        ServerDetailsClientProvider serverDetailsClientProvider = new ServerDetailsClientProvider(timeouts);
        IdGenerator idGenerator = new IdGenerator();
        JpdSaasHelper jpdSaasHelper = new JpdSaasHelper(Boolean.parseBoolean(settings.getProperty("saas", "false")));
        ClusterEventBus eventBus = new ClusterEventBus();
        ProjectService projectService = new ProjectService(jpdClients);
        AuthorizationService authorizationService = new AuthorizationService();

        // This runs before the server is created, so a home JPD that cannot be reached or joined
        // stops startup with an exception.
        JpdId homeJpdId = joinHomeJpd(dataSource, idGenerator, jpdClients, homeUrl, settings);
        // The lambda captures the id fixed at startup, so every call to the supplier returns that
        // same id.
        JpdIdSupplier localJpdIdSupplier = () -> homeJpdId;

        ResourceConfig application = new ResourceConfig()
                .register(JpdUiResource.class)
                .register(JpdPublicResource.class)
                .register(JpdInternalResource.class)
                .register(PropagateKeysReader.class)
                .register(JacksonFeature.class)
                .register((ContextResolver<ObjectMapper>) type -> ObjectMappers.objectMapper())
                .register(ResponseStatusFilter.class)
                .register(new BasicSignInFilter(users(settings)))
                .register(new JpdFeatureBinder(jpdSaasHelper, idGenerator))
                .register(new JpdInternalFeatureBinder(localJpdIdSupplier))
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        bind(dataSource).to(DataSource.class);
                        // One instance is bound under both types, so resources asking for either
                        // one share the same client cache and token store.
                        bind(jpdClients).to(JpdClients.class).to(RemoteJpdClientProvider.class);
                        bind(legacyClientProvider).to(LegacyClientProvider.class);
                        bind(serverDetailsClientProvider).to(ServerDetailsClientProvider.class);
                        bind(eventBus).to(ClusterEventBus.class);
                        bind(projectService).to(ProjectService.class);
                        bind(authorizationService).to(AuthorizationService.class);
                        bind(timeouts).to(Timeouts.class);
                    }
                });
        URI uri = URI.create(String.format("http://%s:%s/", settings.getProperty("http.host", "127.0.0.1"),
                settings.getProperty("http.port", "8080")));
        // The Grizzly factory starts the server before it returns, so requests are accepted from
        // here on.
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(uri, application);
        log.info("Serving on {}", uri);
        return server;
    }

    private static DataSource dataSource(Properties settings) {
        // PGSimpleDataSource does no pooling, so each getConnection opens a new database
        // connection.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(settings.getProperty("db.url"));
        dataSource.setUser(settings.getProperty("db.user"));
        dataSource.setPassword(settings.getProperty("db.password", ""));
        return dataSource;
    }

    /**
     * The schema runs on every start, so each statement in it must be repeatable against a
     * database that already has the schema.
     */
    static void applySchema(DataSource dataSource) throws IOException, SQLException {
        String schema;
        // /schema.sql must be on the classpath; if it is missing, the stream is null and
        // readAllBytes throws.
        try (InputStream in = Application.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Statements are found by splitting on every semicolon, so a statement must not
            // contain a semicolon in its body. They run in file order on one connection, and blank
            // pieces such as the text after the last semicolon are skipped.
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /**
     * Stores the home JPD on first start, its hash from its access service id, and joins it with
     * the join key of the settings on every start, so its stored token is always fresh.
     */
    private static JpdId joinHomeJpd(DataSource dataSource, IdGenerator idGenerator, JpdClients jpdClients,
                                     JpdBaseUrl homeUrl, Properties settings) {
        RemoteJpdClient homeClient = jpdClients.getRemote(homeUrl);
        // The home JPD is looked up by its normalized URL, so a restart with the same home.url
        // finds the row written on the first start.
        var stored = new DatabaseJobRunner().runJob(dataSource,
                connection -> new JpdRepository(connection, idGenerator).findByUrl(homeUrl.getRawValue()));
        // A missing row and a row without an id are both treated as a first start.
        Long key = stored == null ? null : stored.getJpdId();
        if (key == null) {
            Jpd home = Jpd.builder()
                    .name(settings.getProperty("home.name"))
                    .url(homeUrl)
                    .baseUrl(homeUrl.getRawValue())
                    .hash(JpdHash.ofUnhashed(homeClient.getAccessServiceIdUnauthenticated().getFormattedString()))
                    .saas(Boolean.parseBoolean(settings.getProperty("saas", "false")))
                    .build();
            new JpdFeatureWriteRepositoryFacade(dataSource, idGenerator).addJpd(home);
            // The id is read back from home only after addJpd, which the code relies on to have
            // given it an id.
            key = home.getId();
            log.info("Home JPD stored as {}", JpdId.of(key));
        }
        // The join call needs no stored token, and the token it returns replaces whatever is
        // stored for homeUrl.
        homeClient.replaceAccessToken(homeClient.join(settings.getProperty("home.join.key")));
        return JpdId.of(key);
    }

    /**
     * Users of the sign-in stand-in: user.NAME.password and user.NAME.authorities (comma separated).
     */
    private static Map<String, BasicSignInFilter.User> users(Properties settings) {
        Map<String, BasicSignInFilter.User> users = new HashMap<>();
        for (String property : settings.stringPropertyNames()) {
            // For example, user.ops.password matches; its name is taken by removing the 5
            // characters of "user." and the 9 of ".password", giving "ops".
            if (property.startsWith("user.") && property.endsWith(".password")) {
                String name = property.substring(5, property.length() - 9);
                // When no authorities setting exists for the user, the empty default splits to one
                // empty piece, the filter drops it, and the user gets no authorities.
                String authorities = settings.getProperty("user." + name + ".authorities", "");
                users.put(name, new BasicSignInFilter.User(settings.getProperty(property),
                        Arrays.stream(authorities.split(",")).map(String::trim).filter(a -> !a.isEmpty()).toList()));
            }
        }
        return users;
    }
}
