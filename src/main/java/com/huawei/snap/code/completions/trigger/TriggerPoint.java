/*
 * Holds the editor state captured at a completion trigger: two character offsets, whether the
 * trigger was proactive, the text above and following the point, and a mode string. All six values
 * come in through the one constructor, and each can be replaced later through its setter. Nothing
 * checks the offsets against each other or against the strings, and null strings are accepted.
 */
package com.huawei.snap.code.completions.trigger;

public class TriggerPoint {

    private int newLineOffset;
    private int preLineEndOffset;
    private boolean proactivelyTrigger;

    private String aboveText;

    private String followingText;

    private String mode;

    /**
     * Argument order matters: the two ints share a type, and so do the three strings, so swapping
     * any pair still compiles.
     */
    public TriggerPoint(int newLineOffset, int preLineEndOffset, boolean proactivelyTrigger,
                        String aboveText, String followingText, String mode) {
        this.newLineOffset = newLineOffset;
        this.preLineEndOffset = preLineEndOffset;
        this.proactivelyTrigger = proactivelyTrigger;
        this.aboveText = aboveText;
        this.followingText = followingText;
        this.mode = mode;
    }

    public String getAboveText() {
        return aboveText;
    }

    public String getFollowingText() {
        return followingText;
    }

    public String getMode() {
        return mode;
    }

    public boolean getProactivelyTrigger() {
        return proactivelyTrigger;
    }

    public int getNewLineOffset() {
        return newLineOffset;
    }

    public int getPreLineEndOffset() {
        return preLineEndOffset;
    }

    public void setNewLineOffset(int newLineOffset) {
        this.newLineOffset = newLineOffset;
    }

    public void setPreLineEndOffset(int preLineEndOffset) {
        this.preLineEndOffset = preLineEndOffset;
    }

    public void setProactivelyTrigger(boolean proactivelyTrigger) {
        this.proactivelyTrigger = proactivelyTrigger;
    }

    public void setAboveText(String aboveText) {
        this.aboveText = aboveText;
    }

    public void setFollowingText(String followingText) {
        this.followingText = followingText;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
