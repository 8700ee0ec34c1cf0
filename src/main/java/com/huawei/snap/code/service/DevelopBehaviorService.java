/*
 * Counts how lines enter the project (typed, pasted, accepted from chat, editor or inline chat) in
 * a VoteAnswerBO and periodically reports the totals through DottingService.dotCodeGenToAgent.
 * Document events reach updateDevelopBehavior, which classifies each change and feeds
 * updateCodeLines and updateTotalModified, while editor acceptances wait in editorFollowAcceptMap
 * and become line counts only when dot() runs. A command listener registered in the constructor
 * tracks the running command so reformat edits and their undo are ignored. init() must run before
 * any update method because it creates the map and counters; counter changes and dot() share this
 * object's lock.
 */
package com.huawei.snap.code.service;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.model.VoteAnswerBO;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.DynamicBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandEvent;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 开发行为统计服务
 *
 */
public class DevelopBehaviorService {
    /**
     * project
     */
    Project project;

    /**
     * Started by init() and stopped only by cancel().
     */
    private Timer timer;

    /**
     * The bundle value is in minutes, e.g. "10" gives 600000 ms for both the first delay and the
     * period.
     */
    private final long DOT_DELAY =
        60000L * Long.parseLong(CommonBundle.message("scheduled.code.develop.behavior.interval.minute"));

    /**
     * Reformat Code command name
     */
    private static final String REFORMAT_CODE_COMMAND_NAME = "Reformat Code";

    /**
     * IDE message bundle
     */
    private static final IdeBundleWrapper IDE_BUNDLE = new IdeBundleWrapper();

    /**
     * Built from the IDE's "undo.command" message with the reformat name, so undo of a reformat is
     * recognized by the name the IDE itself produces.
     */
    private static final String UNDO_REFORMAT_CODE_COMMAND_NAME =  IDE_BUNDLE.getMessage("undo.command", REFORMAT_CODE_COMMAND_NAME);

    /**
     * Counters accumulated since the last send; init() fixes the rating to the EXCEPTION type and
     * marks reports as scheduled.
     */
    private VoteAnswerBO voteAnswerData;

    /**
     * Editor acceptances keyed by answer id; a repeated id overwrites the earlier content, so its
     * lines are counted once.
     */
    private Map<String, String> editorFollowAcceptMap;


    /**
     * 上次copy的内容
     */
    private String copiedContent;

    /**
     * 上次copy的内容的来源消息id
     */
    private String copiedRequestId;

    /**
     * 当前执行中的命令名（不在命令中时为null）
     */
    private volatile String currentCommandName;

    /**
     * constructor
     *
     */
    public DevelopBehaviorService(Project project) {
        this.project = project;
        // The command processor gives no command name, so the name is kept from its command events.
        ApplicationManager.getApplication().getMessageBus().connect(project).subscribe(CommandListener.TOPIC,
            new CommandListener() {
                @Override
                public void commandStarted(@NotNull CommandEvent event) {
                    // Written by the command listener and read in updateDevelopBehavior; volatile
                    // makes the latest name visible across threads.
                    currentCommandName = event.getCommandName();
                }

                @Override
                public void commandFinished(@NotNull CommandEvent event) {
                    // Cleared so edits outside any command see null and are not filtered.
                    currentCommandName = null;
                }
            });
    }

    /**
     * 获取DevelopBehaviorService实例
     *
     */
    public static DevelopBehaviorService getInstance(@NotNull Project project) {
        return project.getService(DevelopBehaviorService.class);
    }

    /**
     * 初始化
     *
     */
    public void init() {
        this.editorFollowAcceptMap = new HashMap<>();
        this.voteAnswerData = new VoteAnswerBO();
        voteAnswerData.setRating(CodeDottingStatusType.EXCEPTION.getType());
        voteAnswerData.setScheduled(true);
        voteAnswerData.resetCodeLines();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dot();
            }
        }, DOT_DELAY, DOT_DELAY);
    }

    /**
     * Runs both on the timer thread and from cancel(), sharing state with the editor-event
     * callers under this object's lock.
     */
    private synchronized void dot() {
        // 编辑器代码采纳
        long acceptedLinesFromEditor = editorFollowAcceptMap.values().stream()
            .mapToLong(acceptContent -> StringUtils.countMatches(acceptContent, "\n") + 1).sum();
        boolean isLogin = LoginService.getInstance().isLogin();
        if (isLogin) {
            // Stored editor acceptances count newlines plus one each, added both to added lines
            // and editor-accepted lines, e.g. "a\nb" and "c" add 3 to each.
            voteAnswerData.updateCodeLines(acceptedLinesFromEditor, 0, 0, 0, 0, acceptedLinesFromEditor);
        }
        voteAnswerData.updateTypingLines();

        // When nothing is sent the counters are kept; editor lines are only added when logged in,
        // and editorFollowAcceptMap is kept so they are counted once when sending resumes.
        if (!isLogin || voteAnswerData.isCodeLinesEmpty()) {
            return;
        }
        // The counters are copied into an immutable message before they are reset below.
        VoteAnswerData.AddedLinesInfo addedLinesInfo = VoteAnswerData.AddedLinesInfo.builder()
            .acceptedLinesFromChat(voteAnswerData.getAcceptedLinesFromChat())
            .pastedLinesFromExternal(voteAnswerData.getPastedLinesFromExternal())
            .acceptedLinesFromEditor(voteAnswerData.getAcceptedLinesFromEditor())
            .acceptedLinesFromInlineChat(voteAnswerData.getAcceptedLinesFromInlineChat())
            .typingLines(voteAnswerData.getTypingLines())
            .build();
        VoteAnswerData dotMessage = VoteAnswerData.builder()
            .rating(voteAnswerData.getRating())
            .isScheduled(voteAnswerData.isScheduled())
            .totalAddedLines(voteAnswerData.getTotalAddedLines())
            .totalDeletedLines(voteAnswerData.getTotalDeletedLines())
            .totalModifiedLines(voteAnswerData.getTotalModifiedLines())
            .totalModifiedCharacters(voteAnswerData.getTotalModifiedCharacters())
            .totalModifiedCount(voteAnswerData.getTotalModifiedCount())
            .addedLinesInfo(addedLinesInfo)
            .build();
        DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
        // Counters and the editor map are cleared together, only after a send, so editor lines
        // added above are never counted twice.
        voteAnswerData.resetCodeLines();
        editorFollowAcceptMap.clear();
    }

    /**
     * Characters are counted at once; lines from this content wait for dot().
     */
    public synchronized void updateAcceptedFromEditor(String answerId, String acceptContent) {
        this.editorFollowAcceptMap.put(answerId, acceptContent);
        updateTotalModified(acceptContent);
    }

    public synchronized void updateInlineChatCodeLines(List<String> acceptedLinesFromInlineChat) {
        // Each list element counts as one line, and the joined text feeds the character count,
        // e.g. ["ab","c"] adds 1 line and 3 characters plus one separator, 4 in all.
        voteAnswerData.updateInlineChatCodeLines(acceptedLinesFromInlineChat.size());
        updateTotalModified(String.join("\n", acceptedLinesFromInlineChat));
    }

    public synchronized void updateCodeLines(long totalAddedLines, long totalDeletedLines, long totalModifiedLines,
        long acceptedLinesFromChat, long pastedLinesFromExternal, long acceptedLinesFromEditor) {
        voteAnswerData.updateCodeLines(totalAddedLines, totalDeletedLines, totalModifiedLines, acceptedLinesFromChat,
            pastedLinesFromExternal, acceptedLinesFromEditor);
    }

    public synchronized void updateTotalModified(String modifiedContent) {
        // Each call adds the content length to characters and one to the count, e.g. "abc" adds 3
        // and 1.
        voteAnswerData.setTotalModifiedCharacters(voteAnswerData.getTotalModifiedCharacters() + modifiedContent.length());
        voteAnswerData.setTotalModifiedCount(voteAnswerData.getTotalModifiedCount() + 1);
    }

    private boolean shouldDot() {
        return LoginService.getInstance().isLogin() && !voteAnswerData.isCodeLinesEmpty();
    }

    /**
     * 结束
     */
    public void cancel() {
        dot();
        if (timer != null) {
            timer.cancel();
        }
    }

    public void updateDevelopBehavior(@NotNull DocumentEvent event, @NotNull Editor editor, boolean isAcceptAfterGeneration, PsiFile file) {
        // Whole-document replacements are not counted as edits.
        if (event.isWholeTextReplaced()) {
            return;
        }
        // Read once so both comparisons see the same command name.
        String currentCommandName = this.currentCommandName;
        if (REFORMAT_CODE_COMMAND_NAME.equalsIgnoreCase(currentCommandName)
            || UNDO_REFORMAT_CODE_COMMAND_NAME.equalsIgnoreCase(currentCommandName)) {
            return;
        }
        // Edits are not counted while CodeGenerationDottingUtil holds a last inlay string.
        if (CodeGenerationDottingUtil.getLastInlayString() != null) {
            return;
        }
        String newContent = event.getNewFragment().toString();
        // A pure deletion has an empty new fragment, so the removed text's length is counted
        // instead.
        updateTotalModified(StringUtils.isEmpty(newContent) ? event.getOldFragment().toString() : newContent);
        int addedLineNum = StringUtils.countMatches(newContent, "\n");

        //  采纳之后，自动添加一行空行
        if (isAcceptAfterGeneration) {
            // One extra line is counted for the blank line added after an acceptance, and the
            // total goes to both added and editor-accepted lines, e.g. "x\ny" gives 2 each.
            addedLineNum++;
            updateCodeLines(addedLineNum, 0, 0, 0, 0, addedLineNum);
        } else if (event.getOldLength() == 0 && event.getNewLength() > 0) {
            // A single whitespace-only line break counts one added line only if the caret's line
            // already holds non-blank text.
            if (addedLineNum == 1 && StringUtils.isBlank(newContent)) {
                // 换行或上下键，编辑器自动补齐缩进时不统计
                int line = editor.getCaretModel().getLogicalPosition().line;
                int startOffset = editor.getDocument().getLineStartOffset(line);
                int endOffset = editor.getDocument().getLineEndOffset(line);
                String text = new TextRange(startOffset, endOffset).substring(editor.getDocument().getText());
                if (StringUtils.isNotBlank(text)) {
                    updateCodeLines(1, 0, 0, 0, 0, 0);
                }
            } else if (event.getNewLength() == 1) {
                //输入单个字符，不算
                return;
            } else if (StringUtils.isBlank(newContent)) {
                //只是补充了空格，不算
                return;
            } else {
                // 与上次复制的内容一致时计为对话采纳，否则计为外部粘贴
                addedLineNum++;
                int acceptedLineNum = 0;
                int pastedFromExternalNum = 0;
                // Copied text under three lines counts as an external paste; split drops trailing
                // empty pieces, so "a\nb\n" counts as 2 lines.
                if (copiedContent == null || copiedContent.split("\n").length < 3) {
                    pastedFromExternalNum = addedLineNum;
                } else {
                    // Whitespace is ignored, so copied "a\n b\nc" matching inserted "a\nb\nc"
                    // counts 3 chat-accepted lines.
                    if (StringUtils.equals(copiedContent.replaceAll("\\s*", ""), newContent.replaceAll("\\s*", ""))) {
                        acceptedLineNum = addedLineNum;
                    } else {
                        pastedFromExternalNum = addedLineNum;
                    }
                }
                updateCodeLines(addedLineNum, 0, 0, acceptedLineNum, pastedFromExternalNum, 0);
            }
        } else if (event.getNewLength() == 0 && event.getOldLength() > 0) {
            // 删除单个换行符，计为删除一行
            if (StringUtils.equals("\n", event.getOldFragment().toString())) {
                // Deleting a single line break counts one deleted line.
                updateCodeLines(0, 1, 0, 0, 0, 0);
            } else {
                String oldContent = event.getOldFragment().toString();
                // 删除超过一个字符时统计删除行数
                if (event.getOldLength() > 1) {
                    int deletedLineNum = StringUtils.countMatches(oldContent, "\n");
                    if (StringUtils.isNotBlank(oldContent)) {
                        deletedLineNum++;
                    }
                    updateCodeLines(0, deletedLineNum, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Kept for comparison with the next multi-line insert in updateDevelopBehavior.
     */
    public void setCopiedContent(String copiedContent) {
        this.copiedContent = copiedContent;
    }

    public void setCopiedRequestId(String copiedRequestId) {
        this.copiedRequestId = copiedRequestId;
    }

    /**
     * Reads the IDE's own "messages.IdeBundle" through DynamicBundle, so messages follow the IDE's
     * language.
     */
    private static final class IdeBundleWrapper extends DynamicBundle {
        IdeBundleWrapper() {
            super("messages.IdeBundle");
        }
    }
}
