/*
 * Stand-in for the Go language plug-in's SDK service: the SDK is the GOROOT environment variable's folder, else the
 * folder `go env GOROOT` names, else Go's default install folder.
 */
package com.goide.sdk;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Makes a new object on each call and takes the SDK from GOROOT or `go env`, whereas the Go
 * plug-in's project service returns the SDK configured for the project.
 */
public class GoSdkService {
    private static final String DEFAULT_GOROOT = "/usr/local/go";

    private final Project project;

    private GoSdkService(Project project) {
        this.project = project;
    }

    public static GoSdkService getInstance(Project project) {
        return new GoSdkService(project);
    }

    public GoSdk getSdk(Module module) {
        String root = System.getenv("GOROOT");
        if (root == null || root.isBlank()) {
            root = goEnvRoot();
        }
        return new GoSdk(root == null || root.isBlank() ? DEFAULT_GOROOT : root.trim());
    }

    private static String goEnvRoot() {
        try {
            Process process = new ProcessBuilder("go", "env", "GOROOT").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 ? line : null;
            }
        } catch (java.io.IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
