/*
 * Creates a pairing token on a stored JPD. It looks the JPD up by id, checks the use case, and
 * then asks that JPD's token client, reached through its stored URL, for the token. The order of
 * these steps decides which failure the caller sees.
 */
package org.jalrenor.mc.jpd.internal;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.text.MessageFormat;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.token.PairingTokenResponse;
import org.jalrenor.mc.jpd.JpdResourceController;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.ServiceType;

public class PairingTokenController {

    private final JpdClients jpdClients;
    private final JpdReadRepository jpdReadRepository;

    @Inject
    public PairingTokenController(JpdClients jpdClients, JpdReadRepository jpdReadRepository) {
        this.jpdClients = jpdClients;
        this.jpdReadRepository = jpdReadRepository;
    }

    public PairingTokenResponse createToken(JpdId jpdId, ProxyPairingTokenRequest request) {
        // An unknown id fails with NotFoundException before the use case is checked, so a bad use
        // case sent for a missing JPD still reports not found.
        Jpd jpd = jpdReadRepository.findByJpdId(jpdId).orElseThrow(() -> new NotFoundException(
                MessageFormat.format(JpdResourceController.JPD_NOT_FOUND, jpdId)));

        // Runs before the remote call, so an invalid use case ends in IllegalArgumentException and
        // never reaches the JPD.
        UseCaseValidator.validate(request.getUseCase());

        return jpdClients.get(jpd.getUrl())
                .token()
                .createPairingToken(ServiceType.fromString(request.getServiceType()), request.getUseCase());
    }
}
