package com.huawei.snap.llm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One tool call fragment of a streamed delta ("tool_calls" item): the first fragment of an index
 * carries id and name, later ones only more argument text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ToolCallsEntity {
    /**
     * Fragments of one call share this index. Join their arguments in arrival order under it.
     */
    Integer index;
    String id;
    String type;
    Function function;

    /**
     * Called function and its (partial) JSON arguments
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Function {
        String name;
        /**
         * Partial JSON text. Parse it only after every fragment of the index is joined.
         */
        String arguments;
    }
}
