/*
 * Parses settings entries from JSON, checks which transport each one picks, writes two of them
 * back as a settings file and converts one into the message object the page receives. Ids for the
 * written entries are set by hand after parsing, since the entry JSON carries none.
 */
package com.huawei.snap.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.util.JsonUtil;

import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * Entries of mcp_settings.json: a command makes a stdio server, a url a remote one of its type; the file is written
 * back keyed by server id; the page sees each entry as a server DAO carrying its JSON.
 */
class McpSettingsEntryTest {
    @Test
    void entriesChooseTheirTransportAndAreWrittenBackById() throws Exception {
        McpServerConfiguration local = JsonUtil.unMarshal(
            "{\"command\":\"npx\",\"args\":[\"-y\",\"server-filesystem\"],\"timeout\":60}", McpServerConfiguration.class);
        // The id is not part of the entry text; the written file uses it as the entry's key
        // instead.
        local.setId("fs");
        McpServerConfiguration remote = JsonUtil.unMarshal(
            "{\"url\":\"http://127.0.0.1:3000/mcp\",\"type\":\"streamableHttp\",\"disabled\":true}", McpServerConfiguration.class);
        remote.setId("web");
        // This entry has a url but no type and is never given an id; the expected SSE result shows
        // that a url without a type falls back to SSE.
        McpServerConfiguration sse = JsonUtil.unMarshal("{\"url\":\"http://127.0.0.1:3001/sse\"}", McpServerConfiguration.class);

        assertEquals(McpServerConfiguration.TransportType.STDIO, local.getTransportType());
        assertEquals(McpServerConfiguration.TransportType.STREAMABLE_HTTP, remote.getTransportType());
        assertEquals(McpServerConfiguration.TransportType.SSE, sse.getTransportType());

        McpServersConfiguration file = new McpServersConfiguration();
        file.setMcpServerConfigurations(List.of(local, remote));
        String written = file.toString();
        assertTrue(written.contains("\"fs\"") && written.contains("\"web\""), written);
        // Keys must appear while no "id" field does, so the id lives only in the key.
        assertFalse(written.contains("\"id\""), written);

        ExtensionMessage.McpServerDAO dao = McpServerConfiguration.toDao(remote);
        assertEquals("web", dao.getId());
        assertTrue(dao.isDisabled());
        // The entry is disabled, and its DAO is expected to report DISCONNECTED.
        assertEquals(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED, dao.getStatus());
        assertEquals(JsonUtil.marshal(remote), dao.getJsonConfig());
    }
}
