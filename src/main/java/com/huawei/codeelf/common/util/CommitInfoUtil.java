/*
 * Reads git history through JGit, using the first repository found by walking up from the
 * project's base path. searchCommitList walks the log from HEAD, filters it by time and keyword,
 * counts every match and builds diffs only for the page it returns. getCommitListBySize is that
 * search with no time bound and no keyword. getLocalChanges diffs HEAD's tree against the files on
 * disk.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.model.CommitInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commits of the project's repository the chat can take as context: the latest ones, a search, and the changes not
 * yet committed, each with its diff.
 */
public final class CommitInfoUtil {
    private static final Logger log = LoggerFactory.getLogger(CommitInfoUtil.class);

    private CommitInfoUtil() {
    }

    /**
     * The newest commits of the checked-out branch, at most size of them (a list the caller may add to).
     */
    public static List<CommitInfo> getCommitListBySize(int size, Project project) {
        // Long.MAX_VALUE lets every commit pass the time filter, and a null keyword matches all,
        // so the page is the first size commits of the log. The total is dropped.
        return searchCommitList(size, Long.MAX_VALUE, null, project).getSecond();
    }

    /**
     * The changes of the work tree against the last commit, as one uncommitted entry (an empty diff when there
     * are none or there is no repository).
     */
    public static CommitInfo getLocalChanges(Project project) {
        // Stays empty when no repository is found or reading fails, so callers still get an entry
        // rather than null.
        String diff = "";
        try (Git git = open(project)) {
            if (git != null) {
                Repository repository = git.getRepository();
                // HEAD's tree is compared with the files on disk, so staged and unstaged edits
                // show alike. Before the first commit, headTree gives an empty tree and every file
                // shows as added.
                diff = diff(repository, headTree(repository), new FileTreeIterator(repository));
            }
        } catch (IOException e) {
            log.error("read local changes failed: {}", e.getMessage());
        }
        // The entry has no commit time of its own, so it takes the current time; isCommitted false
        // sets it apart from log entries.
        return CommitInfo.builder().isCommitted(false).commitId("").commitDiff(diff).commitAuthor("")
            .commitTime(System.currentTimeMillis()).commitMessage("").build();
    }

    /**
     * Commits older than lastCommitTime (milliseconds) whose message, id or author contains the keyword (any when
     * blank), newest first, at most pageSize; with the number of all matching commits older than lastCommitTime.
     */
    public static Pair<Integer, List<CommitInfo>> searchCommitList(Integer pageSize, long lastCommitTime,
        String keyword, Project project) {
        List<CommitInfo> page = new ArrayList<>();
        int total = 0;
        // The keyword is lower-cased once so each check below ignores case. A blank keyword trims
        // to empty and turns the filter off.
        String needle = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        try (Git git = open(project)) {
            // HEAD resolves to null before the first commit. That case returns (0, empty list)
            // without walking the log.
            if (git == null || git.getRepository().resolve("HEAD") == null) {
                return Pair.create(0, page);
            }
            Repository repository = git.getRepository();
            for (RevCommit commit : git.log().call()) {
                // JGit gives commit time in seconds, and multiplying by 1000 matches
                // lastCommitTime's milliseconds, e.g. 1700000000 s becomes 1700000000000 ms.
                long time = commit.getCommitTime() * 1000L;
                String author = commit.getAuthorIdent().getName();
                // Skips commits at or after lastCommitTime, so passing the last shown commit's
                // time leaves that commit out. With a keyword, it also skips commits whose
                // message, author (case-insensitive) and id prefix all miss. The id test uses the
                // lower-cased needle against lower-case hex ids, so "AB12" matches an id starting
                // "ab12".
                if (time >= lastCommitTime || !needle.isEmpty()
                    && !(commit.getFullMessage().toLowerCase(Locale.ROOT).contains(needle)
                    || commit.getName().startsWith(needle) || author.toLowerCase(Locale.ROOT).contains(needle))) {
                    continue;
                }
                // Every match is counted, also past pageSize, so the whole log is read even once
                // the page is full.
                total++;
                if (pageSize == null || page.size() < pageSize) {
                    // A root commit is diffed against an empty tree, so all its files show as
                    // added. A merge is compared with its first parent only.
                    AbstractTreeIterator parent = commit.getParentCount() == 0 ? new EmptyTreeIterator()
                        : tree(repository, commit.getParent(0));
                    page.add(CommitInfo.builder().isCommitted(true).commitId(commit.getName())
                        .commitDiff(diff(repository, parent, tree(repository, commit))).commitAuthor(author)
                        .commitTime(time).commitMessage(commit.getFullMessage().trim()).build());
                }
            }
        } catch (IOException | GitAPIException e) {
            log.error("read commits failed: {}", e.getMessage());
        }
        return Pair.create(total, page);
    }

    private static Git open(Project project) throws IOException {
        String base = project.getBasePath();
        if (base == null) {
            return null;
        }
        // The first directory holding a .git entry, file or folder, wins, so a project nested
        // inside a larger repository still finds it.
        for (File dir = new File(base); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".git").exists()) {
                return Git.open(dir);
            }
        }
        return null;
    }

    private static AbstractTreeIterator headTree(Repository repository) throws IOException {
        // HEAD^{tree} peels HEAD to its tree id. It is null before the first commit.
        org.eclipse.jgit.lib.ObjectId head = repository.resolve("HEAD^{tree}");
        if (head == null) {
            return new EmptyTreeIterator();
        }
        CanonicalTreeParser parser = new CanonicalTreeParser();
        try (ObjectReader reader = repository.newObjectReader()) {
            parser.reset(reader, head);
        }
        return parser;
    }

    private static AbstractTreeIterator tree(Repository repository, RevCommit commit) throws IOException {
        try (org.eclipse.jgit.revwalk.RevWalk walk = new org.eclipse.jgit.revwalk.RevWalk(repository);
            ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser parser = new CanonicalTreeParser();
            // parseCommit makes sure the commit is parsed before getTree, since a parent taken
            // from getParent(0) may not be.
            parser.reset(reader, walk.parseCommit(commit).getTree());
            return parser;
        }
    }

    private static String diff(Repository repository, AbstractTreeIterator oldTree, AbstractTreeIterator newTree)
        throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DiffFormatter formatter = new DiffFormatter(out)) {
            formatter.setRepository(repository);
            // scan lists the paths that differ between the two trees, and format writes them as
            // unified diff text into out, which is then read as UTF-8.
            formatter.format(formatter.scan(oldTree, newTree));
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
