/*
 * Holds the server list read from the "mcpServers" JSON array and, in toString, renders it as an
 * indented JSON object keyed by server id, then tightens its spacing.
 */
package com.huawei.snap.chat.mcp.entities.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.SneakyThrows;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class McpServersConfiguration {

    @JsonProperty("mcpServers")
    private List<McpServerConfiguration> mcpServerConfigurations;

    /**
     * Shared by every toString call; it drops null fields and indents the output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * A serialization failure is thrown unchecked.
     */
    @SneakyThrows
    public String toString() {
        Map<String, Object> customView = new LinkedHashMap<>();
        Map<String, McpServerConfiguration> serversMap = new LinkedHashMap<>();

        if (mcpServerConfigurations != null) {
            // For duplicate ids the last server wins; a null list yields an empty "mcpServers"
            // object.
            mcpServerConfigurations.forEach(server -> serversMap.put(server.getId(), server));
        }
        customView.put("mcpServers", serversMap);
        String json = MAPPER.writeValueAsString(customView);

        // Compact the pretty-printed output around colons and array brackets
        json = json.replaceAll("\\s+:", ":");
        // Turns the default pretty printer's [ "a", "b" ] into ["a", "b"].
        json = json.replaceAll("\\[ ", "[");
        json = json.replaceAll(" \\]", "]");
        return json;
    }

    @JsonProperty("mcpServers")
    public void setMcpServerConfigurations(List<McpServerConfiguration> mcpServerConfigurations) {
        this.mcpServerConfigurations = mcpServerConfigurations;
    }
}
