/*
 * Enumerates four license states: none, valid, expired and duplicated.
 */
package org.jalrenor.mc.jpd.internal;

public enum LicenseStatus {
    NONE,
    VALID,
    EXPIRED,
    DUPLICATED
}
