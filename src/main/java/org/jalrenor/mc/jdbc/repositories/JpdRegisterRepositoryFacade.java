package org.jalrenor.mc.jdbc.repositories;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.jpd.errors.JpdConflictException;
import org.jalrenor.mc.jpd.errors.JpdDatabaseException;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;
import org.jalrenor.mc.jpd.repository.JpdWriteRepository;
import org.jalrenor.primitives.JpdId;

/**
 * Checks for conflicts through the read repository before writing.
 * UnrecoverableRepositoryException is rethrown as JpdDatabaseException.
 */
@Slf4j
@RequiredArgsConstructor
public class JpdRegisterRepositoryFacade {

    private final JpdReadRepository jpdReadRepository;
    private final JpdWriteRepository jpdWriteRepository;

    /**
     * @throws JpdConflictException if name or Url already exist in DB
     */
    public void addJpd(org.jalrenor.mc.jpd.model.Jpd jpd) throws JpdConflictException {
        try {
            // The write repository still turns duplicate keys into JpdConflictException, so a
            // conflicting row added after this check is reported the same way.
            jpdReadRepository.checkJpdHashAndNameAndUrl(jpd);
            jpdWriteRepository.addJpd(jpd);
        } catch (UnrecoverableRepositoryException e) {
            throw new JpdDatabaseException(e);
        }
    }

    /**
     * Remove jpd from database.
     *
     * @throws JpdDatabaseException if something goes wrong at database level
     */
    public void removeJpd(org.jalrenor.mc.jpd.model.Jpd jpd) {
        try {
            jpdWriteRepository.deleteByJpdId(JpdId.of(jpd.getId()));
        } catch (UnrecoverableRepositoryException e) {
            throw new JpdDatabaseException(e);
        }
    }

    /**
     * @param updatedJpd updated value that will replace existing one
     * @param oldUrl     JPD base url that was previously saved
     * @param urlUpdate  true if base url was changed
     * @throws IllegalArgumentException if urlUpdate is true but not credentialsUpdate
     * @throws JpdConflictException     if name or Url already exist in DB
     */
    public void update(org.jalrenor.mc.jpd.model.Jpd updatedJpd, JpdBaseUrl oldUrl, boolean urlUpdate, boolean credentialsUpdate) throws JpdConflictException {
        // Rejected before any database access, so nothing is written.
        if (urlUpdate && !credentialsUpdate) {
            throw new IllegalArgumentException("JPD credentials must be provided when its URL is modified.");
        }
        try {
            jpdReadRepository.checkJpdHashAndNameAndUrl(updatedJpd);
            // A URL change and a credentials change both delete tokens stored under oldUrl. Tokens
            // are kept only when neither flag is set.
            if (urlUpdate) {
                log.debug("URL changed from {} to {}, and token updated", oldUrl, updatedJpd.getUrl());
                jpdWriteRepository.updateJpdAndRemoveTokens(oldUrl, updatedJpd);
            } else if (credentialsUpdate) {
                log.debug("Token update requested.");
                jpdWriteRepository.updateJpdAndRemoveTokens(oldUrl, updatedJpd);
            } else {
                jpdWriteRepository.updateJpd(updatedJpd);
            }
            // Reached only after the write returned without throwing.
            log.debug("JPD {} updated.", JpdId.of(updatedJpd.getId()));
        } catch (UnrecoverableRepositoryException e) {
            throw new JpdDatabaseException(e);
        }
    }
}
