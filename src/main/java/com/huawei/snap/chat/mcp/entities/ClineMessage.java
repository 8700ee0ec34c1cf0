/*
 * Holds one chat message as a Lombok-generated bean that Jackson maps to and from JSON, with each
 * field under a key equal to its own name. Lombok supplies getters, setters, equals, toString, a
 * builder, and both an empty and an all-field constructor, so a message can be built fluently or
 * filled in by Jackson. The nested message-type enum converts between its constants and lowercase
 * strings through a lookup map that is filled when the enum class loads.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Builder
@AllArgsConstructor
@ToString
@Data
@NoArgsConstructor
public class ClineMessage {

    @JsonProperty("ts")
    private Long ts;

    @JsonProperty("type")
    private ClineMessageType type;

    @JsonProperty("ask")
    private ClineAsk ask;

    @JsonProperty("say")
    private ClineSay say;

    @JsonProperty("text")
    private String text;

    @JsonProperty("reasoning")
    private String reasoning;

    @JsonProperty("images")
    private List<String> images;

    @JsonProperty("partial")
    private Boolean partial;

    @JsonProperty("lastCheckpointHash")
    private String lastCheckpointHash;

    @JsonProperty("isCheckpointCheckedOut")
    private Boolean isCheckpointCheckedOut;

    @JsonProperty("conversationHistoryIndex")
    private Integer conversationHistoryIndex;

    @JsonProperty("conversationHistoryDeletedRange")
    private List<Integer> conversationHistoryDeletedRange;

    /**
     * Each constant is written to JSON as its lowercase string, so ASK becomes "ask", and is read
     * back through fromValue.
     */
    public enum ClineMessageType {
        ASK("ask"),
        SAY("say");

        private final String value;
        private static final Map<String, ClineMessageType> valueMap = new HashMap<>();

        static {
            // Runs once at class load, after every constant exists, and keys each constant by its
            // wire string.
            for (ClineMessageType type : ClineMessageType.values()) {
                valueMap.put(type.value, type);
            }
        }

        ClineMessageType(String value) {
            this.value = value;
        }

        @JsonCreator
        public static ClineMessageType fromValue(String value) {
            // A null input throws, but an unknown string such as "tell" finds no key and returns
            // null, which leaves the type field null instead of failing.
            if (value == null) {
                throw new IllegalArgumentException("Value cannot be null");
            }
            return valueMap.get(value);
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }
}
