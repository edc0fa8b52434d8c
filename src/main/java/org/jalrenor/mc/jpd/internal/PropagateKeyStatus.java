/*
 * Upload outcome; the controller sets PARTIAL_SUCCESS only on the combined status.
 */
package org.jalrenor.mc.jpd.internal;

public enum PropagateKeyStatus {
    SUCCESS, FAILURE, PARTIAL_SUCCESS
}
