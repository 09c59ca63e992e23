/*
 * Stand-in for the platform's slot object status.
 */
package com.dravetor.prophet.core.dag;

public enum SlotObjectStatus {
    READY
}
