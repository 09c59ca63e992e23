package com.dravetor.nodesdk.playground;

public class Application {

    /**
     * Entry point with an empty body, so running it exits immediately.
     */
    public static void main(String[] args) throws Exception {
    }
}
