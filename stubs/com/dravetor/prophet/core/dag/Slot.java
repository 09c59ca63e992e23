/*
 * Stand-in for the platform's node slot; the SDK passes it on without reading it.
 */
package com.dravetor.prophet.core.dag;

public class Slot {
}
