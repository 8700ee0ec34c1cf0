package com.huawei.snap.chat.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host started on a folder with commands from stdin, signed in with the chat window open, playing the chat page
 * of the code agent: it acknowledges each agent message the plug-in delivers (as the page does, else the plug-in
 * sends the next only every few seconds) and waits for what the plug-in prints. Its user home (also the home of the
 * kernel it starts) is in the folder.
 */
public final class KernelPage implements AutoCloseable {
    /**
     * Every agent message carries a sendId; only lines printed as [js] postMessageForJava calls
     * are scanned for it.
     */
    private static final Pattern SEND_ID = Pattern.compile("^\\[js] window\\.postMessageForJava\\(.*\"sendId\":\"([^\"]+)\"");

    private final Process process;

    private final OutputStream commands;

    private final List<String> lines = new ArrayList<>();

    private int read;

    /**
     * Order matters: the reader starts before anything is sent so no line is lost, and the
     * disclaimer is posted only after the web server reports init.
     */
    public KernelPage(Path folder) throws IOException {
        // Both user.home and HOME point into the folder, for the host and for the kernel it
        // starts.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + folder.resolve("home"), "-cp", System.getProperty("java.class.path"), "host.Host",
            folder.toString()).redirectErrorStream(true);
        builder.environment().put("HOME", folder.resolve("home").toString());
        process = builder.start();
        commands = process.getOutputStream();
        // Each line is added under the lines lock and wakes await; the ack is sent after the lock
        // is released.
        Thread reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(line -> {
            synchronized (lines) {
                lines.add(line);
                lines.notifyAll();
            }
            Matcher ack = SEND_ID.matcher(line);
            if (ack.find()) {
                send("post SnapChat {\"type\":\"__messageProxy/deliveryAck\",\"sendId\":\"" + ack.group(1) + "\"}");
            }
        }));
        // A daemon thread, so a reader still blocked on the stream never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        send("login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\",\\\"userName\\\":"
            + "\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}");
        send("toolwindow huawei.codespiritToolWindow");
        // The constructor can block up to a minute here; a host that never inits fails with its
        // whole output.
        await("webserver event init success");
        send("post SnapChat {\"type\":\"agreeDisclaimer\"}");
    }

    public void send(String command) {
        // The test thread and the reader thread both send, and the lock keeps their commands from
        // interleaving.
        synchronized (commands) {
            try {
                // One command per line, so a command must not contain a newline.
                commands.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                commands.flush();
            } catch (IOException e) {
                // Unchecked, so that send can be called from the reader's lambda.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The code agent's question as the page sends it, in a new chat (chatId "") or the chat's session. */
    void ask(String chatId, String fields, String question) {
        send("post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"" + chatId + "\",\"tmpChatId\":\"tmp-1\","
            + "\"agentId\":\"CodeAgent\",\"taskParameters\":{}," + fields + "\"value\":[{\"type\":\"text\",\"value\":"
            + "{\"input\":\"" + question.replace("\n", "\\n") + "\"}}]}");
    }

    /** Waits up to a minute for the next printed line (after the last one found) that the regex finds. */
    public Matcher await(String regex) {
        // read carries over between calls: every line passed over, matching or not, is consumed,
        // and later awaits see only what follows.
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (System.currentTimeMillis() < end) {
                while (read < lines.size()) {
                    Matcher matcher = pattern.matcher(lines.get(read++));
                    if (matcher.find()) {
                        return matcher;
                    }
                }
                try {
                    // A timed wait, so the deadline is rechecked even when no line arrives.
                    lines.wait(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The failure lists all the output so far.
            throw new AssertionError("no line found by " + regex + " in\n" + String.join("\n", lines));
        }
    }

    @Override
    public void close() throws InterruptedException {
        // quit lets the host close normally; it is killed only after a minute.
        send("quit");
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
