package com.huawei.snap.llm.entity;

/**
 * Output items parsed from a model answer; an item's type tells text from tool call.
 */
public class ParsedChatResponse {
    /**
     * Type of one output item, as the chat and agents read it
     */
    public enum OutputTypeEnum {
        /**
         * getValue gives the string the chat and agents read; compare with it, not with the
         * constant name.
         */
        OUTPUT_TEXT("output_text"),

        FUNCTION_CALL("function_call");

        private final String value;

        OutputTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
