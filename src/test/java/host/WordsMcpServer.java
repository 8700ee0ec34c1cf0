/*
 * Runs a synchronous MCP server over stdin and stdout that offers two tools, each taking a
 * required "text" string and answering with one text content. main wraps stdin, registers the
 * tools built by tool with handlers that go through answer, then parks its thread until the
 * wrapped input ends the process.
 */
package host;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

/**
 * A stdio MCP server for the tests' MCP settings (the MCP Java SDK's server): "word_count" counts the words of a text,
 * "reverse" reverses it. It ends when its input ends.
 */
public final class WordsMcpServer {
    private WordsMcpServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        JacksonMcpJsonMapper mapper = new JacksonMcpJsonMapper(new ObjectMapper());
        // On the first end-of-stream read the wrapper calls System.exit(0), so closing the
        // server's input ends the process even though main never returns.
        InputStream in = new FilterInputStream(System.in) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                if (read < 0) {
                    System.exit(0);
                }
                return read;
            }
        };
        // word_count strips the text and splits on runs of whitespace, so "  a  b " gives "2
        // words"; blank text gives "1 words", because splitting "" yields one empty element.
        McpServer.sync(new StdioServerTransportProvider(mapper, in, System.out))
            .serverInfo("words", "1.0")
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
            .toolCall(tool(mapper, "word_count", "Counts the words of a text"),
                (exchange, request) -> answer(request, text -> text.strip().split("\\s+").length + " words"))
            .toolCall(tool(mapper, "reverse", "Reverses a text"),
                (exchange, request) -> answer(request, text -> new StringBuilder(text).reverse().toString()))
            .build();
        // Joining the current thread never returns; it keeps main alive while the transport serves
        // requests.
        Thread.currentThread().join();
    }

    private static McpSchema.Tool tool(JacksonMcpJsonMapper mapper, String name, String description) {
        return McpSchema.Tool.builder().name(name).description(description).inputSchema(mapper,
            "{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\"}},\"required\":[\"text\"]}").build();
    }

    private static McpSchema.CallToolResult answer(McpSchema.CallToolRequest request, Function<String, String> work) {
        // String.valueOf turns a missing "text" argument into the string "null", so the tool still
        // runs on that text.
        String text = String.valueOf(request.arguments().get("text"));
        return McpSchema.CallToolResult.builder().addTextContent(work.apply(text)).build();
    }
}
