/*
 * HK2 factory for the controller behind the public v1 JPD request and response types. The
 * constructor receives all collaborators by injection. provide combines them with a write
 * repository facade created on each call, which includes the tags extension. That extension is the
 * only difference from the UI factory's wiring.
 */
package org.jalrenor.mc.jpd.di;

import jakarta.inject.Inject;

import javax.sql.DataSource;

import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.TypeLiteral;
import org.jalrenor.mc.clients.LegacyClientProvider;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.clients.ServerDetailsClientProvider;
import org.jalrenor.mc.events.cluster.ClusterEventBus;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureWriteRepositoryFacade;
import org.jalrenor.mc.jpd.JpdResourceController;
import org.jalrenor.mc.jpd.ProjectService;
import org.jalrenor.mc.jpd.pub.v1.JpdRequest;
import org.jalrenor.mc.jpd.pub.v1.JpdResponse;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.saas.JpdSaasHelper;
import org.jalrenor.primitives.JpdIdSupplier;

class JpdPublicResourceControllerFactory implements Factory<JpdResourceController<JpdResponse, JpdRequest>> {
    /**
     * The anonymous subclass keeps the full generic type at runtime, which the binder uses as the
     * binding key.
     */
    public static final TypeLiteral<JpdResourceController<JpdResponse, JpdRequest>> TYPE = new TypeLiteral<JpdResourceController<JpdResponse, JpdRequest>>() {
    };
    private final JpdReadRepository jpdReadRepository;
    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final RemoteJpdClientProvider remoteJpdClientProvider;
    private final LegacyClientProvider legacyClientProvider;
    private final ServerDetailsClientProvider serverDetailsClientProvider;
    private final ClusterEventBus eventBus;
    private final JpdIdSupplier localJpdIdSupplier;
    private final JpdSaasHelper jpdSaasHelper;
    private final ProjectService projectService;

    /**
     * Every argument is resolved by HK2 from bindings made elsewhere, such as the singleton read
     * repository and the bound SaaS helper.
     */
    @Inject
    public JpdPublicResourceControllerFactory(
            JpdReadRepository jpdReadRepository,
            DataSource dataSource,
            IdGenerator idGenerator,
            RemoteJpdClientProvider remoteJpdClientProvider,
            LegacyClientProvider legacyClientProvider,
            ServerDetailsClientProvider serverDetailsClientProvider,
            ClusterEventBus eventBus,
            JpdIdSupplier localJpdIdSupplier,
            JpdSaasHelper jpdSaasHelper,
            ProjectService projectService
    ) {
        this.jpdReadRepository = jpdReadRepository;
        this.dataSource = dataSource;
        this.idGenerator = idGenerator;
        this.remoteJpdClientProvider = remoteJpdClientProvider;
        this.legacyClientProvider = legacyClientProvider;
        this.serverDetailsClientProvider = serverDetailsClientProvider;
        this.eventBus = eventBus;
        this.localJpdIdSupplier = localJpdIdSupplier;
        this.jpdSaasHelper = jpdSaasHelper;
        this.projectService = projectService;
    }

    /**
     * Each call builds a new controller and a new write facade. The facade uses the tags
     * extension, so writes through this controller also handle JPD tags.
     */
    @Override
    public JpdResourceController<JpdResponse, JpdRequest> provide() {
        return new JpdResourceController<>(
                jpdReadRepository,
                new JpdFeatureWriteRepositoryFacade(dataSource, idGenerator, new JpdFeatureWriteRepositoryFacade.JpdTagsExtension()),
                remoteJpdClientProvider,
                legacyClientProvider,
                serverDetailsClientProvider,
                eventBus,
                localJpdIdSupplier,
                jpdSaasHelper,
                projectService
        );
    }

    /**
     * The data source and the clients are injected, not created here, so there is nothing to
     * release.
     */
    @Override
    public void dispose(JpdResourceController<JpdResponse, JpdRequest> instance) {
        // no-op
    }
}
