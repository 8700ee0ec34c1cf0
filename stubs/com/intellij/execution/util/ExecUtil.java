/* Stand-in for the IDE's run-and-capture helper: starts the process and waits for its output. */
package com.intellij.execution.util;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class ExecUtil {
    private ExecUtil() {
    }

    /**
     * This stub throws java.util.concurrent.ExecutionException, while the platform's method throws
     * com.intellij.execution.ExecutionException.
     */
    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutInMilliseconds)
        throws ExecutionException {
        try {
            Process process = commandLine.createProcess();
            CompletableFuture<String> out = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            boolean done = process.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
            if (!done) {
                process.destroyForcibly();
            }
            return new ProcessOutput(out.get(), err.get(), done ? process.exitValue() : -1, !done);
        } catch (IOException e) {
            throw new ExecutionException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }

    private static String read(InputStream in) {
        try (in; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            in.transferTo(buffer);
            // Output is always decoded as UTF-8 here, while the platform uses the command line's
            // charset.
            return buffer.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
