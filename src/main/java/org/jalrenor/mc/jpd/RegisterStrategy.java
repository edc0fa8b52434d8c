/*
 * Common contract for adding, changing and removing a Jpd. register returns the created entry,
 * while update is given the stored one.
 */
package org.jalrenor.mc.jpd;

import org.jalrenor.mc.clients.InvalidJpdBaseUrlException;
import org.jalrenor.mc.jpd.model.Jpd;

public interface RegisterStrategy {

    Jpd register(ChangeRequest request, boolean isSaas) throws InvalidJpdBaseUrlException;

    void update(ChangeRequest changeRequest, Jpd currentJpd) throws InvalidJpdBaseUrlException;

    void delete(Jpd jpd);
}
