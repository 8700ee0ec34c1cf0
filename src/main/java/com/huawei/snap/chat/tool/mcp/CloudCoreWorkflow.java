/*
 * Jackson binding for a workflow payload made of a data section plus tags, where data holds
 * variables, per-node time records, an output chunk, errors and extra info. Each nested type maps
 * snake_case JSON names and ignores unknown properties, and Lombok generates its accessors,
 * equals, hashCode and toString.
 */
package com.huawei.snap.chat.tool.mcp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@lombok.Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudCoreWorkflow {
    private Data data;
    private List<String> tags;

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private List<Variable> variables;
        @JsonProperty("next_nodes")
        private Object nextNodes;
        private List<TimeRecord> time;
        private Object errors;
        private String chunk;
        /**
         * The JSON name is bound with exactly this spelling, so the payload must use it.
         */
        @JsonProperty("extral_info")
        private List<ExtraInfo> extraInfo;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Variable {
        @JsonProperty("variable_type")
        private String variableType;
        @JsonProperty("variable_name")
        private String variableName;
        @JsonProperty("variable_description")
        private String variableDescription;
        private Object value;
        private boolean required;
        @JsonProperty("node_id")
        private String nodeId;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TimeRecord {
        private double time;
        @JsonProperty("node_id")
        private String nodeId;
    }

    @lombok.Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ExtraInfo {
        private String noteStr;
        private Object inputs;
    }
}
