package org.jalrenor.mc.jpd;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.jalrenor.mc.clients.RemoteJpdClientProvider;
import org.jalrenor.mc.jpd.model.Jpd;

/**
 * Before a JPD is deleted, asks it to drop the projects allotted to it. A legacy service has no
 * allotment. A failure is logged and does not stop the delete.
 */
@Slf4j
@RequiredArgsConstructor
public class JpdProjectAllotmentHandler {

    private final RemoteJpdClientProvider remoteJpdClientProvider;

    public void resetProjectAllotment(Jpd jpd) {
        if (jpd.isLegacy()) {
            return;
        }
        try {
            remoteJpdClientProvider.getRemote(jpd.getUrl()).resetProjectAllotment();
            log.info("Reset the project allotment of JPD {}", jpd.getName());
        } catch (RuntimeException e) {
            log.warn("Failed to reset the project allotment of JPD {}: {}", jpd.getName(), e.getMessage(), e);
        }
    }
}
