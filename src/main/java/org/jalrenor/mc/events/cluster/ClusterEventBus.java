package org.jalrenor.mc.events.cluster;

import lombok.extern.slf4j.Slf4j;

/**
 * The monitoring that reacts to events lies outside this part, so the bus only logs what it is
 * given; nothing here listens.
 */
@Slf4j
public class ClusterEventBus {

    public void submit(Object event) {
        log.info("Event submitted: {}", event);
    }
}
