/*
 * Polls until a JPD's status and version are both known, pausing before each of at most ten
 * reloads; the repository updates the passed Jpd in place, and the caller is not told whether
 * waiting succeeded.
 */
package org.jalrenor.mc.jpd.utils;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;

@Slf4j
public class TopologyWaitHelper {

	private final JpdReadRepository jpdReadRepository;
	private final Runnable pauser;

	public TopologyWaitHelper(final JpdReadRepository jpdReadRepository) {
		this(jpdReadRepository, () -> Pause.pause(1));
	}

	TopologyWaitHelper(
		final JpdReadRepository jpdReadRepository,
		final Runnable pauser
	) {
		this.jpdReadRepository = jpdReadRepository;
		this.pauser = pauser;
	}

	public void waitForMonitoringResult(final Jpd jpd) {
		log.debug("Waiting for JPD monitoring...");
		// Starting at 1 makes the logged count one above the reloads done: 1 if nothing was
		// missing, 11 after ten.
		int retryCount = 1;
		// Reload until status and version are known, at most 10 times
		while ((jpd.getStatus() == null || jpd.getVersion() == null) && retryCount <= 10) {
			log.trace("Trying to get topology of new JPD...");
			pauser.run();
			jpdReadRepository.loadServicesAndUpdateStatusAndVersion(jpd);
			retryCount++;
		}
		log.debug("Stopped waiting after {} retries.", retryCount);
	}
}
