/*
 * Stand-in for the product maker's update manager library: the outcome of a patch's signature check.
 */
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
    SUCCESS, SIGNATURE_DOES_NOT_MATCH, NO_KEYSTORE_FILE
}
