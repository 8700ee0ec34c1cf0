/*
 * Stand-in for the Go language plug-in's SDK: a Go installation folder.
 */
package com.goide.sdk;

public class GoSdk {
    private final String homePath;

    public GoSdk(String homePath) {
        this.homePath = homePath;
    }

    public String getHomePath() {
        return homePath;
    }

    public String getHomeUrl() {
        return "file://" + homePath;
    }
}
