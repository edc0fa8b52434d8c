/*
 * Wires the internal JPD endpoints into HK2. It binds the distribution repository facade and the
 * key propagation and pairing token controllers as singletons. It also binds the local JPD id
 * supplier passed in at construction.
 */
package org.jalrenor.mc.jpd.di;

import jakarta.inject.Singleton;

import lombok.AllArgsConstructor;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.jalrenor.mc.jdbc.repositories.JpdFeatureDistributionRepositoryFacade;
import org.jalrenor.mc.jpd.internal.JpdDistributionRepository;
import org.jalrenor.mc.jpd.internal.PairingTokenController;
import org.jalrenor.mc.jpd.internal.PropagateKeysController;
import org.jalrenor.primitives.JpdIdSupplier;

@AllArgsConstructor
public class JpdInternalFeatureBinder extends AbstractBinder {
    private final JpdIdSupplier localJpdIdSupplier;

    @Override
    protected void configure() {
        bind(JpdFeatureDistributionRepositoryFacade.class)
                .to(JpdDistributionRepository.class)
                .in(Singleton.class);

        // bindAsContract registers each controller under its own class, so it is injected by
        // concrete type.
        bindAsContract(PropagateKeysController.class).in(Singleton.class);
        bindAsContract(PairingTokenController.class).in(Singleton.class);

        // This supplier is what the controller factories receive as localJpdIdSupplier.
        bind(localJpdIdSupplier).to(JpdIdSupplier.class);
    }
}
