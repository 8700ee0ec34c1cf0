/*
 * Builds a git project with one commit and an empty bare repository, runs CodeBackupSystem's
 * initial backup from one to the other, then reads the bare repository directly with JGit. The
 * backup is expected to push a commit to a branch named after the user. That commit holds one JSON
 * file per exported directory, named by the directory path with slashes turned into underscores.
 * Directories on the ignore list are left out even though their files are committed.
 */
package com.huawei.codemate.codebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codemate.codebase.service.CodeBackupSystem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The initial backup of a project's master branch pushes its code files, as JSON, to the backup repository. */
class CodeBackupSystemTest {
    @TempDir
    Path temp;

    @Test
    void initialBackupPushesCodeFilesButNotIgnoredOnes() throws Exception {
        Path project = temp.resolve("project");
        Files.createDirectories(project.resolve("src/app"));
        Files.createDirectories(project.resolve("build"));
        Files.writeString(project.resolve("src/app/Main.java"), "class Main {}\n");
        Files.writeString(project.resolve("build/Gen.java"), "class Gen {}\n");
        // Both files are committed; only the ignore list, not git, keeps build/Gen.java out of the
        // backup.
        try (Git git = Git.init().setDirectory(project.toFile()).setInitialBranch("master").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com")
                .call();
        }
        Path remote = temp.resolve("remote.git");
        // The bare remote is reached by its file URI, so the push needs no server.
        Git.init().setBare(true).setDirectory(remote.toFile()).call().close();

        CodeBackupSystem backup = new CodeBackupSystem(remote.toUri().toString(), "alice", "project", "alice", "t");
        // The backup's work directory sits inside the JUnit-managed folder and is removed with it.
        backup.setTempDir(temp.resolve("work").toString());
        backup.setIgnoreList(List.of("build/"));
        String taskId = backup.initialBackup(project.toString());

        assertFalse(taskId.isEmpty());
        try (Repository repository = Git.open(remote.toFile()).getRepository(); RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve("refs/heads/alice");
            // src/app/Main.java lands in src_app.json, so finding that path in the pushed tree
            // shows the directory was exported. TreeWalk.forPath returns null for a missing path,
            // which the build.json check relies on.
            TreeWalk tree = TreeWalk.forPath(repository, "src_app.json", walk.parseCommit(head).getTree());
            String json = new String(repository.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            assertTrue(json.contains("Main.java"));
            assertEquals(null, TreeWalk.forPath(repository, "build.json", walk.parseCommit(head).getTree()));
        }
    }
}
