/*
 * Part of the cloud stand-in (see CloudStandIn): the code completion model behind the completion service
 * (/api/get-external-answer). It streams, as server-sent events ("data:{...}" lines), the answer header (answer id,
 * model), the completion text (each event carries the whole text so far) and "[DONE]". No model can be had here, so
 * the completion is computed from the request: at the caret (between above_text and below_text) it writes a body
 * line of the innermost open block. Its candidates, in order: for a counting loop "ACC += VAR;" when a number variable
 * ACC was set before the loop and "ACC += ARRAY[VAR];" when the loop runs to ARRAY.length, then a comment naming the
 * block; the request's attempt N (a regeneration asks for the next candidate) gets the N-th of them, round. When the
 * request allows edit suggestions (support_edit_suggestion), a line below the caret that uses a name that is declared
 * above only in another letter case gets an edit suggestion ("@@ FILE:LINE", "-|old line", "+|new line") in the scene
 * edit_suggestion, sent in one write with "[DONE]". Without a brace block, after a line ending in ':' (a Python block) the candidates are a '#' comment
 * naming that line and "pass".
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CompletionModel {
    private static final AtomicInteger IDS = new AtomicInteger();

    private static final Pattern COUNTING_LOOP = Pattern.compile("for\\s*\\(\\s*(?:int|long|var)\\s+(\\w+)\\s*=");

    private static final Pattern ARRAY_BOUND = Pattern.compile("<\\s*(\\w+)\\.length\\b");

    private static final Pattern NUMBER_VARIABLE = Pattern.compile("(?:int|long|double|var)\\s+(\\w+)\\s*=\\s*[-\\d]");

    private static final Pattern DECLARATION = Pattern.compile("\\b(?:int|long|double|float|boolean|char|String|var)\\s+(\\w+)\\s*[=;]");

    private static final Pattern NAME = Pattern.compile("\\b[A-Za-z_]\\w*\\b");

    private static final int CHARS_PER_EVENT = 6;

    private CompletionModel() {
    }

    /** The streamed completion for the request. */
    static String answer(CloudStandIn.Request request) {
        JSONObject body = request.json();
        String above = String.valueOf(body.getString("above_text"));
        String below = body.getString("below_text") == null ? "" : body.getString("below_text");
        StringBuilder out = new StringBuilder();
        JSONObject header = new JSONObject(true);
        header.put("type", "answer");
        header.put("id", "completion-" + IDS.incrementAndGet());
        header.put("model", body.getString("model_id"));
        header.put("prompt_id", "prompt-" + IDS.get());
        event(out, header);
        String completion = complete(above, Math.max(1, body.getIntValue("attempt")));
        for (int end = Math.min(CHARS_PER_EVENT, completion.length()); !completion.isEmpty() && end <= completion.length();
            end = end == completion.length() ? end + 1 : Math.min(completion.length(), end + CHARS_PER_EVENT)) {
            JSONObject text = new JSONObject(true);
            text.put("text", completion.substring(0, end));
            event(out, text);
        }
        if (body.getBooleanValue("support_edit_suggestion")) {
            String suggestion = editSuggestion(String.valueOf(body.getString("file_path")), above, below);
            if (suggestion != null) {
                JSONObject edit = new JSONObject(true);
                edit.put("scene", "edit_suggestion");
                edit.put("edit_suggestion_id", "edit-" + IDS.incrementAndGet());
                edit.put("text", suggestion);
                event(out, edit);
                // no blank line after it, so the suggestion leaves in one write with the end of the answer: the
                // client reads each part of the body on its own and drops the suggestions it holds at a part's start
                out.setLength(out.length() - 1);
            }
        }
        JSONObject done = new JSONObject(true);
        done.put("text", "[DONE]");
        event(out, done);
        return out.toString();
    }

    /**
     * The attempt-th candidate body line of the innermost block open at the end of the text, indented one step in from
     * its header; when the caret line already holds the start of candidates, the rest of the attempt-th of those.
     */
    static String complete(String above, int attempt) {
        String[] lines = above.split("\n", -1);
        String caretLine = lines[lines.length - 1];
        List<String> candidates = bodyLines(lines, caretLine);
        if (!caretLine.isBlank()) {
            candidates = candidates.stream().filter(line -> line.strip().startsWith(caretLine.strip()))
                .map(line -> line.strip().substring(caretLine.strip().length())).toList();
        }
        return candidates.isEmpty() ? "" : candidates.get((attempt - 1) % candidates.size());
    }

    private static List<String> bodyLines(String[] lines, String caretLine) {
        int depth = 0;
        List<String> candidates = new ArrayList<>();
        for (int i = lines.length - 2; i >= 0; i--) {
            String line = lines[i];
            depth += count(line, '}') - count(line, '{');
            if (depth < 0) {
                String indent = indent(line, caretLine);
                String headerText = line.strip();
                Matcher loop = COUNTING_LOOP.matcher(headerText);
                String before = String.join("\n", java.util.Arrays.copyOfRange(lines, 0, i));
                Matcher number = NUMBER_VARIABLE.matcher(before);
                String accumulator = null;
                while (number.find()) {
                    accumulator = number.group(1);
                }
                if (loop.find() && accumulator != null) {
                    candidates.add(indent + accumulator + " += " + loop.group(1) + ";");
                    Matcher array = ARRAY_BOUND.matcher(headerText);
                    if (array.find()) {
                        candidates.add(indent + accumulator + " += " + array.group(1) + "[" + loop.group(1) + "];");
                    }
                }
                candidates.add(indent + "// " + headerText.replaceAll("\\{\\s*$", "").strip());
                return candidates;
            }
        }
        for (int i = lines.length - 2; i >= 0; i--) {
            if (!lines[i].isBlank()) {
                String line = lines[i];
                if (line.strip().endsWith(":")) {
                    candidates.add(indent(line, caretLine) + "# " + line.strip().replaceAll(":$", ""));
                    candidates.add(indent(line, caretLine) + "pass");
                }
                return candidates;
            }
        }
        return candidates;
    }

    /** The indent one step in from the header line that is still to be typed after the caret line's blanks. */
    private static String indent(String header, String caretLine) {
        String indent = header.substring(0, header.length() - header.stripLeading().length()) + "    ";
        return caretLine.isBlank() && caretLine.length() <= indent.length() ? indent.substring(caretLine.length()) : "";
    }

    /** The edit of the first line below the caret that names a variable declared above in another letter case. */
    static String editSuggestion(String file, String above, String below) {
        Set<String> declared = new LinkedHashSet<>();
        Matcher declaration = DECLARATION.matcher(above);
        while (declaration.find()) {
            declared.add(declaration.group(1));
        }
        int firstLine = above.split("\n", -1).length;
        String[] lines = below.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher name = NAME.matcher(lines[i]);
            while (name.find()) {
                for (String variable : declared) {
                    if (!variable.equals(name.group()) && variable.equalsIgnoreCase(name.group())) {
                        String fixed = lines[i].substring(0, name.start()) + variable + lines[i].substring(name.end());
                        return "@@ " + file.substring(file.lastIndexOf('/') + 1) + ":" + (firstLine + i)
                            + "\n-|" + lines[i] + "\n+|" + fixed;
                    }
                }
            }
        }
        return null;
    }

    private static int count(String line, char c) {
        return (int) line.chars().filter(ch -> ch == c).count();
    }

    private static void event(StringBuilder out, JSONObject data) {
        out.append("data:").append(data.toJSONString()).append("\n\n");
    }
}
