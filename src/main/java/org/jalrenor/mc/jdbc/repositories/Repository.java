package org.jalrenor.mc.jdbc.repositories;

/**
 * Marks a repository that works on a connection given by its caller.
 */
public interface Repository {
}
