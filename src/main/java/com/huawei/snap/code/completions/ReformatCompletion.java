/*
 * Splits a raw completion into lines and turns them into inlay messages that say which text to
 * show inline on the caret line and which to show as blocks below it. When merging is on for java,
 * arkts or go, generated text is matched against the text after the caret, so characters and lines
 * already in the document are reused rather than repeated. Both constructors set the request and
 * the merge flag before building the inlays, because the builders read those fields. A bracket
 * scanner over the text above, the completion and the text below decides whether the caret line
 * can be shown whole. removeMoreQuote separately drops a trailing quote line that would leave
 * quotes unbalanced.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.util.EditorUtils;
import com.huawei.snap.dotting.model.RequestInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ReformatCompletion {
    private static final Logger log = LoggerFactory.getLogger(ReformatCompletion.class);
    private final String language;
    /**
     * At a "\r\n" position the first alternative fails and the second matches, so both line
     * endings split cleanly. String.split also drops trailing empty strings, so a completion of
     * only "\n" gives an empty list.
     */
    private String LINE_SEPARATOR_REGEX = "\n|\r\n";
    public List<InlayMessage> inlayMessages;
    private List<String> texts;
    private EditorRequest request;
    private Integer taskId;
    private String request_id;
    private String requestStatus;
    private String score;
    private String  chatSessionId;
    private int currentLines;
    private RequestInfo requestInfo;
    private boolean isGenerationDone;
    private String extensionId;
    private String extensionVersion;
    private String filePath;
    private boolean shouldMerge;

    /**
     * The list from Arrays.asList is fixed-size but writable. texts and the list handed to the
     * inlay builders are the same object, so an edit made there also changes texts.
     */
    public ReformatCompletion(@NotNull String completion, @NotNull EditorRequest request, Integer taskId,
                              String request_id, String requestStatus,
                              String score, String language, String chatSessionId, int currentLines,
                              RequestInfo requestInfo, boolean isGenerationDone, String extensionId, String extensionVersion, boolean shouldMerge) {
        this.request = request;
        this.request_id = request_id;
        this.taskId = taskId;
        this.requestStatus = requestStatus;
        this.score = score;
        this.chatSessionId = chatSessionId;
        this.currentLines = currentLines;
        this.requestInfo = requestInfo;
        this.isGenerationDone = isGenerationDone;
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        List<String> lines = Arrays.asList(EditorUtils.replaceTabWithSpaces(
                request.getProject(),completion, language).split(LINE_SEPARATOR_REGEX));
        this.texts = lines;
        this.language = language;
        this.shouldMerge = shouldMerge;
        // Must stay after the request and shouldMerge assignments; getDefaultInlayMessage reads
        // this.request and getInlayMessage reads shouldMerge.
        this.inlayMessages = getInlayMessage(language, request, lines, isGenerationDone);
        this.filePath = request.getFile().getVirtualFile().getPath();
    }

    /**
     * Shorter form: inlays are always built as if generation is done, and filePath, currentLines
     * and the extension fields keep their defaults.
     */
    public ReformatCompletion(@NotNull String completion, @NotNull EditorRequest request, Integer taskId,
                              String request_id, String requestStatus,
                              String score, String language, String chatSessionId, RequestInfo requestInfo, boolean shouldMerge) {
        this.request = request;
        this.request_id = request_id;
        this.taskId = taskId;
        this.requestStatus = requestStatus;
        this.score = score;
        this.chatSessionId = chatSessionId;
        List<String> lines = Arrays.asList(EditorUtils.replaceTabWithSpaces(
                request.getProject(),completion, language).split(LINE_SEPARATOR_REGEX));
        this.texts = lines;
        this.language = language;
        this.shouldMerge = shouldMerge;
        this.inlayMessages = getInlayMessage(language,request,lines, true);
        this.requestInfo = requestInfo;
    }

    /**
     * Rebuilds from the current texts, treating generation as finished, for example after texts
     * has been replaced through its setter.
     */
    public void updateInlayMessages() {
        this.inlayMessages = getInlayMessage(language, request, this.texts, true);
    }


    public String getRequestId(){
        return this.request_id;
    }
    public String getScore(){ return this.score; }

    /**
     * The number of completion lines, or 0 when texts is null.
     */
    public int getAcceptLines() {return this.texts == null ? 0 : this.texts.size();}
    public String getFilePath(){ return this.filePath; }

    public RequestInfo getRequestInfo() { return this.requestInfo; }

    public boolean getGenerationDoneState() { return this.isGenerationDone;}

    /**
     * Merging against the following text happens only when shouldMerge is set and the language is
     * java, arkts or go; every other case uses the plain first-line/rest split.
     */
    public List<InlayMessage> getInlayMessage(String language, EditorRequest request, List<String> lines, boolean isGenerationDone) {
        if (!shouldMerge) {
            return getDefaultInlayMessage(lines);
        }
        switch (language) {
            case "java", "arkts", "go" -> {
                return matchMaxSubStringNew(lines, request, isGenerationDone, language);
            }
            default -> {
                return getDefaultInlayMessage(lines);
            }
        }
    }

    /**
     * Always returns two messages for a non-empty list: the first line inline at offset 0, and the
     * remaining lines (possibly none) as one block.
     */
    private List<InlayMessage> getDefaultInlayMessage(List<String> lines) {
        if (lines.isEmpty()) {
            return new ArrayList<>();
        }
        int firstLineLeftStrLength = 0;
        if (StringUtils.isNotBlank(request.getFollowingText())) {
            // The block is anchored at the end of the caret's line. For following text "x);\ny"
            // the offset is 3; with no newline indexOf gives -1, which is clamped to 0.
            firstLineLeftStrLength = Math.max(request.getFollowingText().indexOf("\n"), 0);
        }
        List<InlayMessage> ret = new ArrayList<>();
        ret.add(new InlayMessage(lines.subList(0, 1), 0, PromptCompletionType.INLINE));
        ret.add(new InlayMessage(lines.subList(1, lines.size()), firstLineLeftStrLength,
            PromptCompletionType.BLOCK));
        return ret;
    }

    /**
     * 判断括号对是否匹配
     */
    private static boolean isMatchingPair(char open, char close) {
        return (open == '(' && close == ')') ||
                (open == '{' && close == '}') ||
                (open == '[' && close == ']');
    }

    /**
     * 在字符串中，查找并跳过注释和字符串
     */
    private static int handleCommentsAndStrings(String code, int index, char currentChar, ParsingState state) {
        // 跳过单行注释
        if (state.inSingleLineComment) {
            if (currentChar == '\n') {
                state.inSingleLineComment = false;
            }
            return index;
        }

        // 跳过多行注释
        if (state.inMultiLineComment) {
            if (currentChar == '*' && index + 1 < code.length() && code.charAt(index + 1) == '/') {
                state.inMultiLineComment = false;
                return index + 1;
            }
            return index;
        }

        // 跳过字符串
        if (state.inString) {
            // A quote preceded by a backslash does not close the literal. The closing quote
            // returns its own index with all flags cleared, so the caller sees no bracket and
            // moves on.
            if (currentChar == '"' && code.charAt(index - 1) != '\\') {
                state.inString = false;
            }
            return index;
        }

        // 跳过字符字面量
        if (state.inChar) {
            if (currentChar == '\'' && code.charAt(index - 1) != '\\') {
                state.inChar = false;
            }
            return index;
        }

        // 处理转义符号
        if (currentChar == '\\' && index + 1 < code.length()) {
            // Outside literals a backslash swallows the next character, so it is never read as a
            // bracket or quote.
            return index + 1;
        }

        // 检测注释开始
        if (currentChar == '/' && index + 1 < code.length()) {
            if (code.charAt(index + 1) == '/') {
                state.inSingleLineComment = true;
                return index + 1;
            } else if (code.charAt(index + 1) == '*') {
                state.inMultiLineComment = true;
                return index + 1;
            }
        }

        // 检测字符串开始
        if (currentChar == '"') {
            state.inString = true;
        } else if (currentChar == '\'') {
            state.inChar = true;
        }

        return index;
    }

    /**
     * 检查所有括号对是否匹配（忽略注释和字符串内容）
     */
    public static boolean isBracketMatched(String code) {
        // Stack-based bracket check over the whole text. "f(\")\")" is balanced because the quoted
        // ")" is skipped, while "(a[b)]" fails because ')' pops '['.
        Stack<Character> stack = new Stack<>();
        ParsingState state = new ParsingState();

        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);

            // 跳过注释和字符串
            int newIndex = handleCommentsAndStrings(code, i, c, state);
            if (newIndex != i) {
                i = newIndex;
                continue;
            }

            // 忽略注释和字符串内的内容
            if (state.inSingleLineComment || state.inMultiLineComment || state.inString || state.inChar) {
                continue;
            }

            // 如果是开括号，压入栈
            if (c == '(' || c == '{' || c == '[') {
                stack.push(c);
            }
            // 如果是闭括号，检查是否匹配
            else if (c == ')' || c == '}' || c == ']') {
                // A closing bracket with nothing open, or one that does not match the last open
                // bracket, fails at once.
                if (stack.isEmpty() || !isMatchingPair(stack.pop(), c)) {
                    return false;
                }
            }
        }

        // 遍历完字符串后，栈应为空
        return stack.isEmpty();
    }

    /**
     * 匹配最大公共子串
     * @param lines 原文
     * @param request 取后文
     * @param isGenerationDone 是否生成完毕
     * @return order
     */
    private List<InlayMessage> matchMaxSubStringNew(List<String> lines, EditorRequest request, boolean isGenerationDone, String language) {
        if (lines.isEmpty()) {
            return new ArrayList<>();
        }
        List<InlayMessage> ret = new ArrayList<>();
        // "".split gives one empty line, but following text of only newlines gives an empty array,
        // which falls back to the default split.
        List<String> followingText = List.of(request.getFollowingText().split("\n"));
        if (followingText.isEmpty()) {
            return getDefaultInlayMessage(lines);
        }
        String firstLineLeftString = followingText.get(0);
        // 后文第一行是以分号开头
        if (firstLineLeftString.startsWith(";")) {
            // The text after the caret already starts with ';', so the generated trailing ';' is
            // removed. Because lines is texts, the accepted text changes too.
            String lastLine = lines.get(lines.size() - 1);
            if (lastLine.endsWith(";")) {
                lastLine = lastLine.substring(0, lastLine.length() - 1);
                lines.set(lines.size() - 1, lastLine);
            }
            return List.of(
                new InlayMessage(List.of(lines.get(0)), 0, PromptCompletionType.INLINE),
                new InlayMessage(lines.subList(1, lines.size()), 0, PromptCompletionType.BLOCK)
            );
        }

        // Brackets are checked across the text above, the whole completion and the text below, so
        // the result depends on the surrounding file and not just the generated lines.
        String text_match = request.getAboveText() + String.join("\n", lines) + request.getFollowingText();
        List<InlayMessage> lineRet;
        // python的inline以换行为结束，不以括号匹配为结束
        if ("python".equals(language)) {
            lineRet = getRemainString(lines.get(0), firstLineLeftString, true);
        }
        // others的inline以括号匹配为结束
        else if (isGenerationDone && isBracketMatched(text_match)) {
            // When generation is finished and the file balances, the first line is shown whole at
            // offset 0 with no character merging.
            lineRet = List.of(new InlayMessage(lines.subList(0, 1), 0, PromptCompletionType.INLINE));
        } else {
            lineRet = getRemainString(lines.get(0), firstLineLeftString, false);
        }
        // Lines after the first are matched line by line against the following lines after the
        // caret's line. The starting offset is the length of the caret line's remaining text.
        List<InlayMessage> blockRet = getRemainBlock(lines.subList(1, lines.size()),
            followingText.subList(1, followingText.size()), firstLineLeftString.length());

        ret.addAll(lineRet);
        ret.addAll(blockRet);
        return ret;
    }

    /**
     * Greedy, in-order matching. For generated ["a","b","}"] and following ["}","x"], "}" matches
     * index 2, then "x" runs past the end, giving [2]. A following line may also match when it
     * starts with the last generated line.
     */
    private List<Integer> getMaxCommonBlockIndex(List<String> generateCode, List<String> followingText) {
        List<Integer> ret = new ArrayList<>();
        int index = 0;
        int length = generateCode.size();
        for (String line : followingText) {
            // index only moves forward, so the returned indices are strictly increasing and each
            // generated line is matched at most once.
            while (index < length
                && !generateCode.get(index).equals(line)
                && !(index == (length - 1) && line.startsWith(generateCode.get(index)))) {
                index++;
            }
            if (index >= length) {
                break;
            }
            ret.add(index);
            index++;
        }
        return ret;
    }

    private List<InlayMessage> getRemainBlock(List<String> generateCode, List<String> followingText,
        int currentLineOffset) {
        // Matched lines split the unmatched ones into separate blocks. For generated
        // ["a","}","b"], following ["}"] and offset 3, the result is block ["a"] at 3, then block
        // ["b"] at 3+1+1=5.
        int offset = currentLineOffset;
        List<InlayMessage> ret = new ArrayList<>();
        List<Integer> ignoreLine = getMaxCommonBlockIndex(generateCode, followingText);
        List<String> currentBlock = new ArrayList<>();
        int ignoreNumber = 0;
        for (int i = 0; i < generateCode.size(); i++) {
            if (ignoreNumber < ignoreLine.size() && ignoreLine.get(ignoreNumber) == i) {
                if (currentBlock.size() != 0) {
                    ret.add(new InlayMessage(currentBlock, offset, PromptCompletionType.BLOCK));
                    currentBlock = new ArrayList<>();
                }
                // Each matched line moves the anchor past the next following line in order, plus
                // one for its newline.
                offset += followingText.get(ignoreNumber).length() + 1;
                ignoreNumber++;
            }
            else {
                currentBlock.add(generateCode.get(i));
            }
        }
        if (currentBlock.size() != 0) {
            ret.add(new InlayMessage(currentBlock, offset, PromptCompletionType.BLOCK));
        }
        return ret;
    }

    private Pair<List<Pair<Integer,Integer>>, Integer> getMaxCommonStringIndexAll(String generateCode, String followingText) {
        // skip matching for overly long strings
        if (generateCode.length() > 2000 || followingText.length() > 2000) {
            return new Pair<>(new ArrayList<>(), 0);
        }
        int maxMatchNumber = 0;
        int matchIndex = 0;
        List<Pair<Integer,Integer>> ans = new ArrayList<>();

        // Tries every suffix of the following text. It stops once the remaining suffix is not
        // longer than the best score, since a shorter suffix cannot beat it.
        for (int i = 0; i < followingText.length() && maxMatchNumber < followingText.length() - i; i++) {
            String subFollowingText = followingText.substring(i);
            List<Pair<Integer,Integer>> subAnswer = getMaxCommonStringIndex(generateCode, subFollowingText);
            int commonNumber = 0;
            for (Pair<Integer, Integer> commonStr: subAnswer) {
                // Runs are half-open pairs, so each run adds its length plus one to the score.
                commonNumber += commonStr.second - commonStr.first + 1;
            }
            // A suffix replaces the best only with a strictly higher score of at least 5, so ties
            // keep the earliest start.
            if (commonNumber > maxMatchNumber && commonNumber >= 5) {
                maxMatchNumber = commonNumber;
                ans = subAnswer;
                matchIndex = i;
            }
        }
        return new Pair<>(ans, matchIndex);
    }

    private List<Pair<Integer,Integer>> getMaxCommonStringIndex(String generateCode, String followingText) {
        // First pass: counts how many leading characters of followingText occur in order somewhere
        // in generateCode.
        int generateIndex = 0;
        int maxMatchString = 0;
        for (char x: followingText.toCharArray()) {
            while (generateIndex < generateCode.length() && generateCode.charAt(generateIndex) != x) {
                generateIndex++;
            }
            if (generateIndex >= generateCode.length()) {
                break;
            }
            maxMatchString += 1;
            generateIndex++;
        }
        // Second pass walks that prefix backwards from the end of generateCode, taking the
        // rightmost positions and merging adjacent ones into half-open runs. For "foo(x);" and
        // ");", ';' lands at 6 and ')' at 5, giving [(5,7)].
        generateIndex = generateCode.length() - 1;
        List<Pair<Integer,Integer>> ret = new ArrayList<>();
        // -2 is a sentinel: startIndex - 1 is then -3, which no real index can equal, so the first
        // match always starts a new run.
        int startIndex = -2;
        int endIndex = -2;
        for (int i = maxMatchString - 1; i >= 0; i--) {
            char x = followingText.charAt(i);
            while (generateIndex >= 0 && generateCode.charAt(generateIndex) != x) {
                generateIndex--;
            }
            if (generateIndex < 0) {
                break;
            }
            if (generateIndex == startIndex - 1) {
                startIndex--;
            }
            else {
                if (startIndex != -2) {
                    ret.add(new Pair<>(startIndex, endIndex + 1));
                }
                startIndex = generateIndex;
                endIndex = generateIndex;
            }
            generateIndex--;
        }
        if (startIndex != -2) {
            ret.add(new Pair<>(startIndex, endIndex + 1));
        }
        // Runs were collected right to left; reversing puts them in ascending order.
        Collections.reverse(ret);
        return ret;
    }

    private List<InlayMessage> getRemainString(String generateCode, String followingText, boolean matchAll) {
        // commonIndex is the insertion offset into the following text. It starts at the chosen
        // suffix start and grows by each run's length.
        int commonIndex = 0;


        List<Pair<Integer,Integer>> commonStrings;
        if (matchAll) {
            Pair<List<Pair<Integer,Integer>>, Integer> matchAns = getMaxCommonStringIndexAll(generateCode, followingText);
            commonStrings = matchAns.first;
            commonIndex = matchAns.second;
        } else {
            commonStrings = getMaxCommonStringIndex(generateCode, followingText);
        }

        List<InlayMessage> ret = new ArrayList<>();
        int startIndex = 0;
        int endIndex = generateCode.length();
        // The gaps between runs are the new characters. For "foo(x);" against ");", the only gap
        // is "foo(x" at offset 0, and the existing ");" is reused.
        for (Pair<Integer, Integer> singleIndexPair: commonStrings) {
            if (startIndex != singleIndexPair.first) {
                ret.add(new InlayMessage(List.of(generateCode.substring(startIndex, singleIndexPair.first)),
                    commonIndex, PromptCompletionType.INLINE));
            }
            commonIndex += singleIndexPair.second - singleIndexPair.first;
            startIndex = singleIndexPair.second;
        }
        if (startIndex < endIndex) {
            ret.add(new InlayMessage(List.of(generateCode.substring(startIndex, endIndex)),
                commonIndex, PromptCompletionType.INLINE));
        }
        return ret;
    }

    /**
     * Returns an empty list for null or empty input, and null when the selected editor is not a
     * text editor.
     */
    public List<String> removeMoreQuote(List<String> lines, EditorRequest request) {
        if (lines == null || lines.isEmpty()) {
            return Collections.emptyList();
        }
        FileEditor selectedEditor = FileEditorManager.getInstance(request.getProject()).getSelectedEditor();
        if (!(selectedEditor instanceof TextEditor)) {
            return null;
        }
        Editor editor = ((TextEditor) selectedEditor).getEditor();
        Document document = editor.getDocument();
        // Only a last line that is just one quote, or a triple quote, after trimming is considered
        // for removal.
        String lastLine = lines.get(lines.size() - 1).trim();
        if (lastLine.equals("\'") || lastLine.equals("\"")
                || lastLine.equals("\"\"\"") || lastLine.equals("\'\'\'")) {
            StringBuilder documentString = new StringBuilder(editor.getDocument().getText());
            StringBuilder firstLine = new StringBuilder(lines.get(0));
            // offsetDiff is the distance from the caret to the end of its line. The other lines
            // are inserted after that point, where they would land below the caret line.
            int lineEndOffset = document.getLineEndOffset(document.getLineNumber(request.getActionTipOffset()));
            int offsetDiff = lineEndOffset - request.getActionTipOffset();
            StringBuilder otherGeneratedString = new StringBuilder(String.join("\n", lines.subList(1,lines.size())));
            documentString = documentString.insert(request.getActionTipOffset(), firstLine);
            documentString = documentString.insert(request.getActionTipOffset() + firstLine.length() + offsetDiff, otherGeneratedString);
            if (lastLine.equals("\'")) {
                // Triple quotes are removed first so they do not count as single quotes. An odd
                // count means the generated quote would be unpaired, and the last line is dropped.
                String documentText = documentString.toString().replace("\'\'\'","").replace("\"\"\"","");
                int countQuote = countStringThreeQuote(documentText, "\'");
                if (countQuote % 2 != 0) {
                    lines = lines.subList(0, lines.size() - 1);
                }
            }
            if (lastLine.equals("\"")) {
                String documentText = documentString.toString().replace("\'\'\'","").replace("\"\"\"","");
                int countQuote = countStringThreeQuote(documentText, "\"");
                if (countQuote % 2 != 0) {
                    lines = lines.subList(0, lines.size() - 1);
                }
            }
            if (lastLine.equals("\'\'\'")) {
                int countQuote = countStringThreeQuote(documentString.toString(), "\'\'\'");
                if (countQuote % 2 != 0) {
                    lines = lines.subList(0, lines.size() - 1);
                }
            }
            if (lastLine.equals("\"\"\"")) {
                int countQuote = countStringThreeQuote(documentString.toString(), "\"\"\"");
                if (countQuote % 2 != 0) {
                    lines = lines.subList(0, lines.size() - 1);
                }
            }
        }
        return lines;
    }

    /**
     * Each match moves the search start just one character forward, so overlapping matches count:
     * "''''" holds "'''" twice.
     */
    public int countStringThreeQuote(String str, String s) {
        int count = 0;
        while (str.contains(s)) {
            //找到上次出现位置，从下一位开始继续找。
            str = str.substring(str.indexOf(s)  + 1, str.length());
            count++;
        }
        return count;
    }

    public Integer getTaskId() {
        return taskId;
    }

    /**
     * Strips '\r', joins lines with "\n" and removes the final newline. An empty list gives "".
     */
    public String getContext(){
        StringBuilder content = new StringBuilder();
        for (String text: this.texts) {
            content.append(text.replaceAll("\r",""));
            content.append("\n");
        }
        return content.length() == 0 ? "" : content.substring(0, content.length() - 1);
    }

    /**
     * Returns the same text as getContext.
     */
    public String getApplyContext(String contextNew){
        return this.getContext();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ReformatCompletion that = (ReformatCompletion) object;
        // Two completions are equal when their split lines are equal, whatever their request or
        // ids, and hashCode agrees.
        return texts.equals(that.texts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(texts);
    }

    /**
     * Mutable scan state shared across calls within one isBracketMatched pass. At most one flag is
     * set at a time, because each is only set when no other is active.
     */
    static class ParsingState {
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        boolean inString = false;
        boolean inChar = false;
    }
}
