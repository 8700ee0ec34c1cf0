/*
 * Part of the kernel stand-in (see KernelStandIn): /comm/create opens the WebSocket channel over which the kernel asks
 * the plug-in to run IDE-side tools (unit-test agent: error messages, coverage analysis). Messages posted to
 * /comm/{sessionId}/send go to the plug-in; what it sends back is kept and returned by /comm/{sessionId}/received. The
 * agent loop's getErrorMessage and coverageAnalysis tools ask the plug-in over it and wait for its answer.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Comm extends WebSocketServer {
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    private final Map<String, JSONArray> received = new ConcurrentHashMap<>();

    /** The channel the kernel's IDE-side tools go over, and the plug-in's answers as they come. */
    static Comm current;

    private final java.util.concurrent.BlockingQueue<String> answers = new java.util.concurrent.LinkedBlockingQueue<>();

    private Comm() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setDaemon(true);
    }

    static void register(KernelStandIn kernel) {
        Comm comm = new Comm();
        comm.start();
        current = comm;
        kernel.route("POST", "/comm/create", r -> {
            String id = KernelStandIn.newId("comm");
            comm.received.put(id, new JSONArray());
            return KernelStandIn.Reply.json(Map.of("sessionId", id,
                "connectUrl", "http://127.0.0.1:" + comm.getPort() + "/comm/" + id));
        });
        kernel.route("POST", "/comm/{id}/send", r -> {
            WebSocket socket = comm.sockets.get(r.param("id"));
            if (socket == null) {
                throw new IllegalArgumentException("no channel " + r.param("id"));
            }
            socket.send(r.body());
            return KernelStandIn.Reply.json(KernelStandIn.OK);
        });
        kernel.route("GET", "/comm/{id}/received", r -> KernelStandIn.Reply.json(
            comm.received.getOrDefault(r.param("id"), new JSONArray())));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        String id = path.substring(path.lastIndexOf('/') + 1);
        conn.setAttachment(id);
        sockets.put(id, conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) {
            sockets.remove((String) conn.getAttachment());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject entry = new JSONObject(true);
        entry.put("time", System.currentTimeMillis());
        entry.put("message", message);
        received.computeIfAbsent(String.valueOf((Object) conn.getAttachment()), k -> new JSONArray()).add(entry);
        answers.add(message);
    }

    /** Asks the plug-in to run an IDE-side tool over the open channel and returns its tool_result. */
    String request(JSONObject request) throws InterruptedException {
        return answer(request).getString("tool_result");
    }

    /** Asks the plug-in to run an IDE-side tool over the open channel and returns its whole answer. */
    JSONObject answer(JSONObject request) throws InterruptedException {
        if (sockets.isEmpty()) {
            throw new IllegalStateException("the plug-in has no channel open");
        }
        answers.clear();
        sockets.values().forEach(socket -> socket.send(request.toJSONString()));
        String answer = answers.poll(2, java.util.concurrent.TimeUnit.MINUTES);
        if (answer == null) {
            throw new IllegalStateException("the plug-in did not answer " + request.getString("tool_name"));
        }
        return JSON.parseObject(answer);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[kernel] comm error: " + ex);
    }

    @Override
    public void onStart() {
        // ready
    }
}
