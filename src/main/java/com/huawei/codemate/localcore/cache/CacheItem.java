/*
 * Holds one generated completion together with the context it was made for: the text above and
 * after the cursor, the language, the session and the extension identity. Above and following text
 * are stored with whitespace runs collapsed, and nearText is derived from them for similarity
 * lookups. update replaces the snippet and context while the identity fields stay fixed. clone
 * gives a shallow copy, which is enough because every field is a String.
 */
package com.huawei.codemate.localcore.cache;

public class CacheItem implements Cloneable {
    private final String answerId;

    private String generatedSnippet;

    private final String language;

    private final String chatSessionId;

    private String aboveText;

    private String followingText;

    private final String extensionId;

    private final String extensionVersion;

    /**
     * Recomputed whenever aboveText or followingText changes, so it always matches them.
     */
    private String nearText;

    protected CacheItem(
        String answerId,
        String generatedSnippet,
        String language,
        String chatSessionId,
        String aboveText,
        String followingText,
        String extensionId,
        String extensionVersion) {
        this.answerId = answerId;
        this.generatedSnippet = generatedSnippet;
        this.language = language;
        this.chatSessionId = chatSessionId;
        this.aboveText = CacheTools.replaceSpace(aboveText);
        this.followingText = CacheTools.replaceSpace(followingText);
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        // Built from the raw arguments rather than the collapsed fields, because collapsing turns
        // newlines into spaces and getNearText needs the newlines to keep ten lines on each side.
        this.nearText = CacheTools.getNearText(aboveText, followingText);
    }

    public void update(String generatedSnippet, String aboveText, String followingText) {
        this.generatedSnippet = generatedSnippet;
        this.aboveText = CacheTools.replaceSpace(aboveText);
        this.followingText = CacheTools.replaceSpace(followingText);
        this.nearText = CacheTools.getNearText(aboveText, followingText);
    }

    @Override
    public CacheItem clone() {
        CacheItem clone = null;
        try {
            clone = (CacheItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; wrapping it spares callers a
            // checked exception.
            throw new RuntimeException(e);
        }
        return clone;
    }

    public String getAnswerId() {
        return answerId;
    }

    public String getGeneratedSnippet() {
        return generatedSnippet;
    }

    public String getLanguage() {
        return language;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getAboveText() {
        return aboveText;
    }

    public String getFollowingText() {
        return followingText;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public String getNearText() {
        return nearText;
    }
}
