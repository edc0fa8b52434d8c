package org.jalrenor.mc.common;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Pause {

    /**
     * Sleeps; an interrupt ends the pause early and keeps the thread's interrupted flag.
     */
    public static void pause(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
