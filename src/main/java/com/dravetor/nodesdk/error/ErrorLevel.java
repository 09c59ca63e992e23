/*
 * Two severity levels, WARNING and ERROR, each holding an integer rank, 1 and 2.
 */
package com.dravetor.nodesdk.error;

public enum ErrorLevel {
    WARNING(1), ERROR(2);

    private int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    private int value() {
        return this.value;
    }
}
