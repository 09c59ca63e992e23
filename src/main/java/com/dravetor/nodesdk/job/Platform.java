package com.dravetor.nodesdk.job;

/**
 * Lists YARN and local platforms, each with a fixed integer code.
 */
public enum Platform {
    YARN(1),
    LOCAL(2);

    private int value;

    Platform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
