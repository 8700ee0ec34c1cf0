/*
 * Holds the inputs of one glob search: the pattern, an optional directory and three flags for case
 * sensitivity and ignore rules. Instances come from the five-argument constructor, which turns
 * null Boolean flags into defaults, or from fromMap, which reads loosely typed values and falls
 * back to defaults for absent keys. The hand-written accessors take the place of the ones Lombok's
 * @Data would otherwise generate.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model;

import java.util.Map;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Glob Tool Parameters
 *
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode
@ToString
public class GlobToolParams {
    /**
     * File pattern to search (e.g., "*.java", "**\/*.ts")
     */
    private String pattern;

    /**
     * Directory path to search within (relative to target directory)
     */
    private String dirPath;

    /**
     * Optional: Whether the search should be case-sensitive (default: false)
     */
    private boolean caseSensitive;

    /**
     * Optional: Whether to respect .gitignore patterns (default: true)
     */
    private boolean respectGitIgnore;

    /**
     * Optional: Whether to respect custom ignore patterns (default: true)
     */
    private boolean respectCustomIgnore;

    /**
     * Constructor with all parameters
     */
    public GlobToolParams(String pattern, String dirPath,
                              Boolean caseSensitive, Boolean respectGitIgnore,
                              Boolean respectCustomIgnore) {
        // pattern is the only required argument, while dirPath may stay null.
        this.pattern = Objects.requireNonNull(pattern, "pattern cannot be null");
        this.dirPath = dirPath;
        // Unboxing a null Boolean would throw, so each flag is checked first. A null caseSensitive
        // becomes false, and null ignore flags become true.
        this.caseSensitive = caseSensitive != null ? caseSensitive : false;
        this.respectGitIgnore = respectGitIgnore != null ? respectGitIgnore : true;
        this.respectCustomIgnore = respectCustomIgnore != null ? respectCustomIgnore : true;
    }

    /**
     * Create instance from map
     */
    public static GlobToolParams fromMap(Map<String, Object> map) {
        // Unlike the constructor, this path never calls requireNonNull. An absent pattern becomes
        // an empty string, but a key present with a null value stays null, because getOrDefault
        // only falls back when the key is absent.
        GlobToolParams params = new GlobToolParams();

        // The casts assume String values, so any other value type under these keys throws
        // ClassCastException.
        params.setPattern((String) map.getOrDefault("pattern", ""));
        params.setDirPath((String) map.getOrDefault("dirPath", ""));

        // String.valueOf accepts both Boolean and String values. parseBoolean returns true only
        // for "true" in any case, so "yes" or a null value (rendered as "null") gives false, even
        // for the two flags that default to true.
        String caseSensitiveStr = String.valueOf(map.getOrDefault("caseSensitive", "false"));
        params.setCaseSensitive(Boolean.parseBoolean(caseSensitiveStr));

        String respectGitIgnoreStr = String.valueOf(map.getOrDefault("respectGitIgnore", "true"));
        params.setRespectGitIgnore(Boolean.parseBoolean(respectGitIgnoreStr));

        String respectCustomIgnoreStr = String.valueOf(map.getOrDefault("respectCustomIgnore", "true"));
        params.setRespectCustomIgnore(Boolean.parseBoolean(respectCustomIgnoreStr));

        return params;
    }

    public String getPattern() {
        return pattern;
    }

    public String getDirPath() {
        return dirPath;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isRespectGitIgnore() {
        return respectGitIgnore;
    }

    public boolean isRespectCustomIgnore() {
        return respectCustomIgnore;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setRespectGitIgnore(boolean respectGitIgnore) {
        this.respectGitIgnore = respectGitIgnore;
    }

    public void setRespectCustomIgnore(boolean respectCustomIgnore) {
        this.respectCustomIgnore = respectCustomIgnore;
    }
}
