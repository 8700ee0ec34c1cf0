/*
 * Turns one gitignore pattern line into a compiled regex in the constructor and answers matches
 * for root-relative paths. The constructor strips a leading !, an escaping backslash, a trailing /
 * and a leading / in that order, recording the flags they imply. toRegex translates what is left
 * of the glob. isNegation exposes the ! so a caller can tell re-including rules apart.
 */
package com.huawei.codemate.codebase.entity;

import java.util.regex.Pattern;

/**
 * One line of a .gitignore file: a glob pattern, negated by a leading "!", anchored to the root when it holds a
 * "/" before its end, and matching directories only when it ends in "/".
 */
public class IgnoreRule {
    private final boolean negation;

    private final boolean directoryOnly;

    private final Pattern pattern;

    /**
     * Parses a pattern line (already trimmed, not a comment).
     *
     * @param line the pattern
     */
    public IgnoreRule(String line) {
        String glob = line;
        negation = glob.startsWith("!");
        if (negation) {
            glob = glob.substring(1);
        }
        // A leading backslash escapes the first character, so \!a becomes the literal glob !a and
        // matches a file named !a.
        if (glob.startsWith("\\")) {
            glob = glob.substring(1);
        }
        directoryOnly = glob.endsWith("/");
        if (directoryOnly) {
            glob = glob.substring(0, glob.length() - 1);
        }
        // Checked after the trailing slash is removed and before the leading one is, so build/
        // stays unanchored while /build and a/b are anchored.
        boolean anchored = glob.contains("/");
        if (glob.startsWith("/")) {
            glob = glob.substring(1);
        }
        // Unanchored rules may match at any depth through the optional directory prefix. The
        // trailing (?:/.*)? lets a rule naming a directory also match every path inside it, so
        // build matches build, src/build and src/build/x.class.
        pattern = Pattern.compile((anchored ? "^" : "^(?:.*/)?") + toRegex(glob) + "(?:/.*)?$");
    }

    /**
     * Whether a path relative to the root (with "/" separators) matches.
     *
     * @param path the path
     * @param isDirectory whether it is a directory
     * @return true when it matches
     */
    public boolean matches(String path, boolean isDirectory) {
        if (!pattern.matcher(path).matches()) {
            return false;
        }
        // a directory-only rule still matches files below a matching directory
        if (!directoryOnly || isDirectory) {
            return true;
        }
        // For a file, a directory-only rule counts only if the parent path matches too. With
        // build/, the file src/build fits the pattern but its parent src doesn't, so it is
        // rejected; build/a.txt has the parent build and is kept. A root-level file has no parent
        // (slash is -1) and never matches.
        int slash = path.lastIndexOf('/');
        return slash > 0 && pattern.matcher(path.substring(0, slash)).matches();
    }

    public boolean isNegation() {
        return negation;
    }

    private static String toRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char ch = glob.charAt(i);
            if (ch == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    boolean slash = i + 2 < glob.length() && glob.charAt(i + 2) == '/';
                    sb.append(slash ? "(?:.*/)?" : ".*");
                    i += slash ? 2 : 1;
                } else {
                    // A single star stays within one path segment.
                    sb.append("[^/]*");
                }
            } else if (ch == '?') {
                // A question mark matches one character, but never a slash.
                sb.append("[^/]");
            } else if (ch == '[') {
                // A bracket class is copied verbatim into the regex; an unclosed [ is matched
                // literally.
                int end = glob.indexOf(']', i);
                if (end < 0) {
                    sb.append("\\[");
                } else {
                    sb.append(glob, i, end + 1);
                    i = end;
                }
            } else {
                // Every other character is quoted, so a dot or a plus sign matches only itself.
                sb.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return sb.toString();
    }
}
