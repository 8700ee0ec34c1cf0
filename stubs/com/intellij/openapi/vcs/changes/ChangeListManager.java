/* Stand-in for the IntelliJ Platform's ChangeListManager (not in the kotlin-compiler jar): only the members the plug-in calls; hands on to JGit. */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/** The working-tree changes of the project's Git repository (at the project folder), read with JGit. */
public class ChangeListManager {
    private final Project project;

    private ChangeListManager(Project project) {
        this.project = project;
    }

    public static ChangeListManager getInstance(Project project) {
        // A new manager is made on each call, where the platform keeps one per project.
        return new ChangeListManager(project);
    }

    public Collection<Change> getAllChanges() {
        List<Change> changes = new ArrayList<>();
        try (Git git = open()) {
            if (git == null) {
                return changes;
            }
            // Status is read afresh on every call, where the platform answers from change lists it
            // refreshes in the background.
            Status status = git.status().call();
            Set<String> added = new TreeSet<>(status.getAdded());
            // Untracked files count as added changes here, whereas the platform keeps unversioned
            // files out of its change lists.
            added.addAll(status.getUntracked());
            Set<String> modified = new TreeSet<>(status.getChanged());
            modified.addAll(status.getModified());
            Set<String> deleted = new TreeSet<>(status.getRemoved());
            deleted.addAll(status.getMissing());
            for (String path : added) {
                changes.add(new Change(null, () -> current(path), FileStatus.ADDED, file(path)));
            }
            for (String path : modified) {
                changes.add(new Change(() -> head(path), () -> current(path), FileStatus.MODIFIED, file(path)));
            }
            for (String path : deleted) {
                changes.add(new Change(() -> head(path), null, FileStatus.DELETED, null));
            }
        } catch (GitAPIException e) {
            return changes;
        }
        return changes;
    }

    /** The change of the file, null when it has none. */
    public Change getChange(VirtualFile file) {
        for (Change change : getAllChanges()) {
            if (file.equals(change.getVirtualFile())) {
                return change;
            }
        }
        return null;
    }

    /** The files with changes (deleted files have none left). */
    public List<VirtualFile> getAffectedFiles() {
        List<VirtualFile> files = new ArrayList<>();
        for (Change change : getAllChanges()) {
            if (change.getVirtualFile() != null) {
                files.add(change.getVirtualFile());
            }
        }
        return files;
    }

    public boolean isIgnoredFile(VirtualFile file) {
        try (Git git = open()) {
            if (git == null) {
                return false;
            }
            String root = git.getRepository().getWorkTree().toPath().toString();
            String path = file.getPath();
            if (!path.startsWith(root + "/")) {
                return false;
            }
            String relative = path.substring(root.length() + 1);
            for (String ignored : git.status().call().getIgnoredNotInIndex()) {
                if (relative.equals(ignored) || relative.startsWith(ignored.endsWith("/") ? ignored : ignored + "/")) {
                    return true;
                }
            }
            return false;
        } catch (GitAPIException e) {
            return false;
        }
    }

    private Git open() {
        try {
            // Only a repository rooted at the project folder is seen here, not the platform's full
            // set of VCS roots.
            return Git.open(new File(project.getBasePath()));
        } catch (IOException e) {
            return null;
        }
    }

    private VirtualFile file(String path) {
        return LocalFileSystem.getInstance().findFileByIoFile(new File(project.getBasePath(), path));
    }

    private String current(String path) throws VcsException {
        try {
            return Files.readString(new File(project.getBasePath(), path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new VcsException(e);
        }
    }

    private String head(String path) throws VcsException {
        try (Git git = open()) {
            if (git == null) {
                throw new VcsException("no Git repository at " + project.getBasePath());
            }
            Repository repository = git.getRepository();
            ObjectId headId = repository.resolve("HEAD^{tree}");
            if (headId == null) {
                return "";
            }
            try (TreeWalk walk = TreeWalk.forPath(repository, path, headId)) {
                if (walk == null) {
                    return "";
                }
                // The HEAD content is decoded as UTF-8, whatever the file's charset.
                return new String(repository.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new VcsException(e);
        }
    }
}
