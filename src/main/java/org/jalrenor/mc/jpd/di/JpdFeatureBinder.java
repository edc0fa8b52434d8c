/*
 * Wires the JPD feature into HK2. Four repository facades are bound to their repository interfaces
 * as singletons. The SaaS helper and id generator instances passed to the constructor are bound as
 * they are. The two controller factories are each bound under their own generic type literal.
 */
package org.jalrenor.mc.jpd.di;

import jakarta.inject.Singleton;

import lombok.AllArgsConstructor;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.jdbc.repositories.IdGenerator;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureProjectRepository;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureReadRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureTagRepositoryFacade;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureTopologyRepository;
import org.jalrenor.mc.jpd.repository.JpdProjectRepository;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdTagRepository;
import org.jalrenor.mc.jpd.repository.JpdTopologyRepository;
import org.jalrenor.mc.saas.JpdSaasHelper;

@AllArgsConstructor
public class JpdFeatureBinder extends AbstractBinder {

    private final JpdSaasHelper jpdSaasHelper;
    private final IdGenerator idGenerator;

    @Override
    protected void configure() {
        // The Singleton scope gives every injection point of JpdReadRepository the same facade
        // instance.
        bind(JpdFeatureReadRepositoryFacade.class)
                .to(JpdReadRepository.class)
                .in(Singleton.class);

        bind(JpdFeatureTagRepositoryFacade.class)
                .to(JpdTagRepository.class)
                .in(Singleton.class);

        bind(JpdFeatureTopologyRepository.class)
                .to(JpdTopologyRepository.class)
                .in(Singleton.class);

        bind(JpdFeatureProjectRepository.class)
                .to(JpdProjectRepository.class)
                .in(Singleton.class);

        // A prebuilt instance is bound directly, so each injection receives this exact object
        // rather than a new one.
        bind(jpdSaasHelper).to(JpdSaasHelper.class);

        // Both factories produce JpdResourceController with different type arguments, so each is
        // registered under its TYPE literal to keep the two contracts apart.
        bindFactory(JpdUiResourceControllerFactory.class).to(JpdUiResourceControllerFactory.TYPE);
        bindFactory(JpdPublicResourceControllerFactory.class).to(JpdPublicResourceControllerFactory.TYPE);
        bind(idGenerator).to(IdGenerator.class);
    }
}
