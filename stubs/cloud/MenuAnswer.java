/*
 * Part of the cloud stand-in (see ChatStandIn): the model's answers to the chat's editor menu and slash tasks (explain,
 * comment, optimize, fix, summarize, init, ut-fix). No model can be had here, so each answer is computed from the
 * request's messages (for the menu tasks, the code the plug-in sends) and its task parameters:
 * explain names what the code declares (types, functions with their parameters, variables) and what it returns;
 * comment answers the code in a fenced block with a comment line (in the language's line-comment form) above each line
 * that declares or returns something; optimize answers the code without trailing blanks and runs of blank lines, each
 * local variable that is used once, on the next line, inlined there; fix answers the code with each unresolved symbol
 * of the task's diagnostics ("Cannot resolve symbol 'x'") replaced by the most alike name the code declares (one not on
 * that line first) and the missing closing brackets added; summarize counts the messages, lines and words and names the
 * most frequent words; init answers a draft ask.md from the task parameters (language, IDE, answer language, rules);
 * ut-fix (a test's repair) answers the task's test code without each line whose code an entry of its error_message
 * ("LINE//code // error") names.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.text.similarity.LevenshteinDistance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class MenuAnswer {
    private static final String SUMMARIZE = "613c240060a945299ece0aa6623d2883";

    private static final Pattern TYPE = Pattern.compile("\\b(class|interface|enum|record|struct)\\s+(\\w+)");

    private static final Pattern FUNCTION = Pattern.compile(
        "([\\w>\\]]+)\\s+(\\w+)\\s*\\(([^()]*)\\)\\s*(\\{|:|throws|->|$)");

    private static final Pattern VARIABLE = Pattern.compile(
        "(?:^|[;({,])\\s*(?:final\\s+)?([\\w<>\\[\\],.]+)\\s+(\\w+)\\s*(?::=|=(?!=))");

    private static final Pattern RETURN = Pattern.compile("\\breturn\\s+([^;\\n]+)");

    private static final Pattern LOCAL = Pattern.compile(
        "(\\s*)(?:final\\s+)?[\\w<>\\[\\],.]+\\s+(\\w+)\\s*=(?!=)\\s*(.+?);?\\s*");

    private static final Pattern UNRESOLVED = Pattern.compile("Cannot resolve symbol '(\\w+)'");

    /** An entry of a test's errors: "LINE//code // error". */
    private static final Pattern TEST_ERROR = Pattern.compile("(\\d+)//(.*) // (.*)");

    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "return", "new", "else",
        "do", "try", "synchronized", "sizeof", "throw", "case", "package", "import");

    private MenuAnswer() {
    }

    /** The answer to a menu or slash task, or null for another task. */
    static String answer(JSONObject body) {
        String task = String.valueOf(body.getString("task"));
        JSONObject parameters = body.getJSONObject("task_parameters");
        parameters = parameters == null ? new JSONObject() : parameters;
        String language = parameters.getString("language") == null ? "" : parameters.getString("language");
        String code = String.join("\n", contents(body));
        return switch (task) {
            case "code-explain" -> explain(code, language);
            case "code-comment" -> "The code with comments:\n\n" + block(comment(code, language), language);
            case "code-optimize" -> optimize(code, language);
            case "code-fix" -> fix(code, language, parameters);
            case "ut-fix" -> utFix(language, parameters);
            case SUMMARIZE -> summarize(contents(body));
            case "init" -> init(parameters);
            default -> null;
        };
    }

    /** The contents of the request's messages. */
    private static List<String> contents(JSONObject body) {
        JSONArray messages = body.getJSONArray("messages");
        return messages == null ? List.of() : messages.stream().filter(JSONObject.class::isInstance)
            .map(message -> String.valueOf(((JSONObject) message).getString("content"))).toList();
    }

    private static String explain(String code, String language) {
        List<String> declared = declarations(code).values().stream().flatMap(List::stream).toList();
        StringBuilder text = new StringBuilder("The " + (language.isEmpty() ? "" : language + " ") + "code ("
            + code.lines().count() + " lines) ");
        text.append(declared.isEmpty() ? "declares nothing." : "declares:\n" + declared.stream().map(d -> "- " + d)
            .collect(Collectors.joining("\n")));
        List<String> returns = new ArrayList<>();
        for (Matcher returned = RETURN.matcher(code); returned.find(); ) {
            returns.add("`" + returned.group(1).strip() + "`");
        }
        if (!returns.isEmpty()) {
            text.append(declared.isEmpty() ? " It " : "\n\nIt ").append("returns ").append(String.join(", ", returns))
                .append('.');
        }
        return text.toString();
    }

    /** What each line declares, by line number: "class X", "function f(int a)", "variable v (int)". */
    private static Map<Integer, List<String>> declarations(String code) {
        Map<Integer, List<String>> declared = new LinkedHashMap<>();
        List<String> lines = code.lines().toList();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            List<String> found = new ArrayList<>();
            for (Matcher type = TYPE.matcher(line); type.find(); ) {
                found.add(type.group(1) + " `" + type.group(2) + "`");
            }
            for (Matcher function = FUNCTION.matcher(line); function.find(); ) {
                if (!KEYWORDS.contains(function.group(2)) && !KEYWORDS.contains(function.group(1))) {
                    found.add("function `" + function.group(2) + "(" + function.group(3).strip() + ")`");
                }
            }
            for (Matcher variable = VARIABLE.matcher(line); variable.find(); ) {
                if (!KEYWORDS.contains(variable.group(1)) && !KEYWORDS.contains(variable.group(2))) {
                    found.add("variable `" + variable.group(2) + "` (" + variable.group(1) + ")");
                }
            }
            if (!found.isEmpty()) {
                declared.put(i, found);
            }
        }
        return declared;
    }

    /** The names the code declares: types, functions, their parameters, variables. */
    private static List<String> names(String code) {
        List<String> names = new ArrayList<>();
        for (List<String> declared : declarations(code).values()) {
            for (String declaration : declared) {
                String name = declaration.substring(declaration.indexOf('`') + 1, declaration.lastIndexOf('`'));
                int open = name.indexOf('(');
                names.add(open < 0 ? name : name.substring(0, open));
                String parameters = open < 0 ? "" : name.substring(open + 1, name.length() - 1);
                for (String parameter : parameters.split(",")) {
                    Matcher last = Pattern.compile("(\\w+)\\s*$").matcher(parameter);
                    if (last.find()) {
                        names.add(last.group(1));
                    }
                }
            }
        }
        return names.stream().distinct().toList();
    }

    private static String comment(String code, String language) {
        String lower = language.toLowerCase(Locale.ROOT);
        String mark = Set.of("python", "shell", "bash", "ruby", "yaml", "perl", "r").contains(lower) ? "#"
            : Set.of("sql", "lua").contains(lower) ? "--" : "//";
        Map<Integer, List<String>> declared = declarations(code);
        List<String> lines = code.lines().toList();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String indent = line.substring(0, line.length() - line.stripLeading().length());
            Matcher returned = RETURN.matcher(line);
            String note = declared.containsKey(i) ? String.join(", ", declared.get(i)).replace("`", "")
                : returned.find() ? "returns " + returned.group(1).strip() : null;
            if (note != null) {
                out.append(indent).append(mark).append(' ').append(note).append('\n');
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    private static String optimize(String code, String language) {
        List<String> lines = new ArrayList<>();
        for (String line : code.lines().map(String::stripTrailing).toList()) {
            if (!line.isEmpty() || lines.isEmpty() || !lines.get(lines.size() - 1).isEmpty()) {
                lines.add(line);
            }
        }
        List<String> inlined = new ArrayList<>();
        for (int i = 0; i + 1 < lines.size(); i++) {
            Matcher local = LOCAL.matcher(lines.get(i));
            if (!local.matches() || KEYWORDS.contains(local.group(2))) {
                continue;
            }
            String name = local.group(2);
            Pattern use = Pattern.compile("\\b" + name + "\\b");
            String next = lines.get(i + 1);
            long uses = use.matcher(String.join("\n", lines.subList(i + 1, lines.size()))).results().count();
            if (uses != 1 || use.matcher(next).results().count() != 1) {
                continue;
            }
            String value = local.group(3).strip();
            boolean alone = next.matches(
                "\\s*(?:return\\s+|(?:final\\s+)?[\\w<>\\[\\],.]+\\s+\\w+\\s*=\\s*)" + name + "\\s*;?\\s*");
            String put = alone || !value.matches(".*[-+*/%<>&|^?:].*") ? value : "(" + value + ")";
            lines.set(i + 1, use.matcher(next).replaceFirst(Matcher.quoteReplacement(put)));
            lines.remove(i);
            inlined.add("`" + name + "`");
            i = -1; // the line that took the value may now be inlined itself
        }
        String text = inlined.isEmpty() ? "No local variable is used only once on the next line; tidied code:"
            : "Inlined the local variables used only once: " + String.join(", ", inlined) + ".";
        return text + "\n\n" + block(String.join("\n", lines) + "\n", language);
    }

    private static String fix(String code, String language, JSONObject parameters) {
        List<String> lines = new ArrayList<>(code.lines().toList());
        JSONObject range = parameters.getJSONObject("contextRange");
        int base = range == null ? 0 : range.getJSONObject("start").getIntValue("line");
        List<String> names = names(code);
        List<String> fixed = new ArrayList<>();
        JSONArray diagnostics = parameters.getJSONArray("diagnostics");
        for (Object item : diagnostics == null ? new JSONArray() : diagnostics) {
            JSONObject diagnostic = (JSONObject) item;
            Matcher unresolved = UNRESOLVED.matcher(String.valueOf(diagnostic.getString("message")));
            JSONObject start = diagnostic.getJSONObject("range").getJSONObject("start");
            int line = start.getIntValue("line") - base;
            int at = start.getIntValue("character");
            if (!unresolved.find() || line < 0 || line >= lines.size()
                || !lines.get(line).startsWith(unresolved.group(1), at)) {
                continue;
            }
            String symbol = unresolved.group(1);
            String text = lines.get(line);
            // the most alike declared name; of equally alike ones, first one the line does not use yet
            names.stream().filter(name -> !name.equals(symbol))
                .min(Comparator.<String>comparingInt(name -> LevenshteinDistance.getDefaultInstance().apply(name, symbol))
                    .thenComparing(name -> Pattern.compile("\\b" + name + "\\b").matcher(text).find()))
                .ifPresent(name -> {
                    lines.set(line, text.substring(0, at) + name + text.substring(at + symbol.length()));
                    fixed.add("`" + symbol + "` -> `" + name + "` on line " + (line + 1) + " ("
                        + diagnostic.getString("message") + ")");
                });
        }
        String closers = closers(String.join("\n", lines));
        if (!closers.isEmpty()) {
            lines.add(closers);
            fixed.add("added the missing `" + closers.replace("\n", "") + "`");
        }
        String text = fixed.isEmpty() ? "Found nothing to fix in the code:" : "Fixed " + String.join("; ", fixed) + ":";
        return text + "\n\n" + block(String.join("\n", lines) + "\n", language);
    }

    /** The test code without each line whose code an entry of the errors names. */
    private static String utFix(String language, JSONObject parameters) {
        List<String> bad = new ArrayList<>();
        List<String> fixed = new ArrayList<>();
        JSONArray errors = parameters.getJSONArray("error_message");
        for (Object entry : errors == null ? new JSONArray() : errors) {
            Matcher error = TEST_ERROR.matcher(String.valueOf(entry));
            if (error.matches() && !error.group(2).isBlank()) {
                bad.add(error.group(2).strip());
                fixed.add("line " + error.group(1) + " (" + error.group(3) + ")");
            }
        }
        String code = String.valueOf(parameters.getString("test_code")).lines()
            .filter(line -> !bad.contains(line.strip())).collect(Collectors.joining("\n", "", "\n"));
        String text = fixed.isEmpty() ? "Found no error to fix in the test:"
            : "Left out " + String.join(", ", fixed) + ":";
        return text + "\n\n" + block(code, language);
    }

    /** The closing brackets the text lacks, in closing order (a brace on a line of its own). */
    private static String closers(String text) {
        Deque<Character> open = new ArrayDeque<>();
        for (char c : text.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'", "").toCharArray()) {
            if ("({[".indexOf(c) >= 0) {
                open.push(c);
            } else if (")}]".indexOf(c) >= 0 && !open.isEmpty() && "({[".indexOf(open.peek()) == ")}]".indexOf(c)) {
                open.pop();
            }
        }
        StringBuilder out = new StringBuilder();
        for (char c : open) {
            out.append(c == '{' ? (out.length() == 0 ? "}" : "\n}") : c == '(' ? ")" : "]");
        }
        return out.toString();
    }

    private static String summarize(List<String> contents) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        int words = 0;
        for (String content : contents) {
            for (String word : content.toLowerCase(Locale.ROOT).split("\\W+")) {
                words += word.isEmpty() ? 0 : 1;
                if (word.length() > 2) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        String top = counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(5).map(entry -> entry.getKey() + " (" + entry.getValue() + ")").collect(Collectors.joining(", "));
        long lines = contents.stream().mapToLong(content -> content.lines().count()).sum();
        return "Summary: " + contents.size() + " message(s), " + lines + " line(s), " + words + " word(s)."
            + (top.isEmpty() ? "" : " Most frequent words: " + top + ".");
    }

    private static String init(JSONObject parameters) {
        StringBuilder md = new StringBuilder("# ask.md\n\n## Project\n");
        String[][] fields = {{"language", "Language"}, {"ide", "IDE"}, {"preferred_language", "Answers in"}};
        for (String[] field : fields) {
            String value = parameters.getString(field[0]);
            if (value != null && !value.isBlank()) {
                md.append("- ").append(field[1]).append(": ").append(value).append('\n');
            }
        }
        String prompt = parameters.getString("projectLevelPrompt");
        if (prompt != null && !prompt.isBlank()) {
            md.append("\n## Project prompt\n").append(prompt.strip()).append('\n');
        }
        JSONArray rules = parameters.getJSONArray("expert_rules");
        md.append("\n## Rules\n");
        if (rules == null || rules.isEmpty()) {
            md.append("- none set yet\n");
        } else {
            rules.forEach(rule -> md.append("- ").append(rule instanceof JSONObject object && object.containsKey("name")
                ? object.getString("name") : String.valueOf(rule)).append('\n'));
        }
        return md.toString();
    }

    private static String block(String code, String language) {
        return "```" + language + "\n" + code + "```";
    }
}
