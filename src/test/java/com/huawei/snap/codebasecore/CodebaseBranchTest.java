package com.huawei.snap.codebasecore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.agent.KernelPage;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * The internal edition from the host start on a Git project: the Git plug-in the IDE bundles is found, so the codebase
 * init takes the checked-out branch as its base, and the codebase progress the chat page asks for names that branch.
 * The kernel keeps the branch each index was of: after the user checks out a second branch and indexes it too, the
 * codebase init finds both branches indexed.
 */
class CodebaseBranchTest {
    /**
     * The value is itself a JSON string that holds an empty object.
     */
    private static final String CHECK = "post SnapChat {\"type\":\"checkRemoteVectorStoreStatus\",\"value\":\"{}\"}\n";

    @Test
    void theCodebaseProgressNamesTheCheckedOutBranch(@TempDir Path folder) throws Exception {
        Path project = Files.createDirectories(folder.resolve("project/src"));
        Files.writeString(project.resolve("Main.java"), "public class Main {\n}\n");
        // The repository sits one level above src, so the project root is its work tree. No commit
        // is made, so HEAD names feature-x without pointing at a commit.
        try (Git git = Git.init().setInitialBranch("feature-x").setDirectory(project.getParent().toFile()).call()) {
            git.getRepository().getConfig().setString("remote", "origin", "url", "https://git.example.com/shop.git");
            // Saved to disk so the separate host process reading the repository sees the remote.
            git.getRepository().getConfig().save();
        }
        // the internal edition: its release type first on the class path
        Path edition = Files.createDirectories(folder.resolve("edition"));
        // Copy the properties with releaseType switched. This folder comes first on the class
        // path, so the copy wins the resource lookup. If "releaseType=hc" were absent, the copy
        // would go out unchanged.
        try (InputStream in = getClass().getResourceAsStream("/env_version.properties")) {
            Files.writeString(edition.resolve("env_version.properties"), new String(in.readAllBytes(),
                StandardCharsets.UTF_8).replace("releaseType=hc", "releaseType=internal"));
        }
        // Three checks four seconds apart: the branch is set only when the kernel's init ends, so
        // a later check can still see it.
        Path script = Files.writeString(folder.resolve("script.txt"), "toolwindow huawei.codespiritToolWindow\n"
            + "wait 3000\npost SnapChat {\"type\":\"agreeDisclaimer\"}\n"
            + "post SnapChat {\"type\":\"webLoadComplete\"}\nwait 6000\n"
            // the user looks again while the kernel's codebase init is still under way (it sets the branch at its end)
            + (CHECK + "wait 4000\n").repeat(3) + "quit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + folder.resolve("home"), "-Didea.home.path=" + folder.resolve("ide"), "-cp",
            edition + File.pathSeparator + System.getProperty("java.class.path"), "host.Host",
            project.getParent().toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        // readAllBytes returns only once the child closes its output, normally at exit; the
        // timeout guards only a child that closes it early.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The status travels as a JSON string inside the message, so its quotes show escaped.
        assertTrue(output.lines().anyMatch(line -> line.startsWith("[js] ")
            && line.contains("\"type\":\"returnRemoteVectorStoreStatus\"")
            && line.contains("{\\\"branch\\\":\\\"feature-x\\\"")), output);
    }

    @Test
    void theIndexOfASecondBranchIsFoundAsIndexed(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("Main.java"), "public class Main {\n}\n");
        Files.writeString(folder.resolve(".codebaseignore"), "home\n");
        try (Git git = Git.init().setInitialBranch("main").setDirectory(folder.toFile()).call()) {
            git.getRepository().getConfig().setString("remote", "origin", "url", "https://git.example.com/shop.git");
            git.getRepository().getConfig().save();
            // A commit gives HEAD something to point at; without one, the dev branch could not be
            // created from it.
            git.add().addFilepattern("Main.java").call();
            git.commit().setMessage("init").setAuthor("dev", "dev@example.com").call();
            try (KernelPage page = new KernelPage(folder)) {
                page.send("post SnapChat {\"type\":\"localStartIndex\"}");
                // Wait until the first index is done and its polling has stopped before switching
                // branches.
                page.await("query CodeBase process response: .*\"task_status\":\"INDEXED\"");
                page.await("Cancelling status query task");
                git.checkout().setCreateBranch(true).setName("dev").call();
                page.send("post SnapChat {\"type\":\"localStartIndex\"}");
                page.await("codebase start index response");
                page.await("query CodeBase process response: .*\"task_status\":\"INDEXED\"");
                page.send("post SnapChat {\"type\":\"getInitConfigInfo\"}");
                // Both branches must be listed, main before dev.
                page.await("the codebase query branch response is \\[.*branchName=main.*branchName=dev");
            }
        }
    }
}
