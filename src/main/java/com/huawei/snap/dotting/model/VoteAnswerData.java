package com.huawei.snap.dotting.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Vote, accept and edit-statistics report on an answer, posted as JSON to the chat vote or code dot
 * endpoint. Fields left null are not sent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VoteAnswerData {
    /**
     * LIKE, DISLIKE, INTERRUPT ... for chat, a {@link CodeDottingStatusType} type for code generation
     */
    private String rating;

    private String action;

    private String responseId;

    private String chatId;

    private String task;

    private String filePath;

    /**
     * Integer counts; the added, deleted and modified totals below are Long, so keep the types
     * apart when copying.
     */
    private Integer totalLines;

    private Integer acceptLines;

    private Integer totalCharacters;

    private Integer acceptedCharacters;

    private Integer totalCodeCharacters;

    private Integer acceptedCodeCharacters;

    private Integer codeBlockIndex;

    private Boolean isCodeAnalysis;

    private Boolean isScheduled;

    private List<String> tags;

    private String text;

    private TaskEvent taskEvent;

    private Long totalAddedLines;

    private Long totalDeletedLines;

    private Long totalModifiedLines;

    private Long totalModifiedCharacters;

    private Long totalModifiedCount;

    private AddedLinesInfo addedLinesInfo;

    /**
     * Sets what happened to a code generation answer.
     *
     * @param code {@link CodeDottingStatusType#getCode()}
     * @param content the code concerned, empty when none was taken
     */
    public void setTaskEvent(int code, String content) {
        // Replaces any earlier event. The code is the int from CodeDottingStatusType.getCode, not
        // the rating string.
        this.taskEvent = new TaskEvent(code, content);
    }

    /**
     * Event of a code generation answer
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TaskEvent {
        /**
         * Holds CodeDottingStatusType.getCode, not its type string.
         */
        private int code;

        private String content;
    }

    /**
     * Why an answer was disliked
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RejectReason {
        /**
         * Same pair as the outer tags and text fields.
         */
        private List<String> tags;

        private String text;
    }

    /**
     * Where the lines added in the editor came from
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AddedLinesInfo {
        /**
         * Primitive longs, so a source that was never set reads 0, not null.
         */
        private long acceptedLinesFromChat;

        private long pastedLinesFromExternal;

        private long acceptedLinesFromEditor;

        private long acceptedLinesFromInlineChat;

        private long typingLines;
    }
}
