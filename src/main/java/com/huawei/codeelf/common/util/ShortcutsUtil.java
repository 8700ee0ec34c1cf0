/*
 * Turns the keyboard shortcut bound to an action id into display text. getShortCut reads the first
 * keystroke of the action's keyboard shortcut from ActionManager and strips the event-type words.
 * getShortCutFormatted splits that text into keys, maps modifier names to labels on macOS and
 * bracket and backslash key names to characters, and capitalises the rest. It then joins the keys
 * with " + ". The constants are action ids that callers pass in.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.util.SystemInfo;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class ShortcutsUtil {
    /**
     * 快捷编辑
     */
    public static final String INLINE_EDIT = "code.chat.inline.edit";

    /**
     * 添加到快捷编辑
     */
    public static final String INLINE_ADD_TO_EDIT = "code.chat.inline.addEdit";

    /**
     * 添加到对话
     */
    public static final String ADD_TO_CHAT = "CodeMate.Internal.AddToChat";

    /**
     * 主动触发
     */
    public static final String PROACTIVELY_TRIGGER = "codespirit.proactivelyTrigger";

    /**
     * 按行触发
     */
    public static final String PROACTIVELY_TRIGGER_BY_LINE = "codespirit.proactivelyTriggerByLine";

    /**
     * 打开对话入口快捷键
     */
    public static final String OPEN_TOOLWINDOW_CHAT = "codesnap.toolwindow.chat";

    /**
     * 往上翻看之前的代码
     */
    public static final String CYCLE_PREV_INLAYS = "codespirit.cyclePrevInlays";

    /**
     * 往下翻看之后的代码
     */
    public static final String CYCLE_NEXT_INLAYS = "codespirit.cycleNextInlays";

    /**
     * 逐字填充
     */
    public static final String ACCEPT_BY_WORD = "EditorNextWord";

    /**
     * 重新生成
     */
    public static final String REGENERATE = "codespirit.regenerate";

    /**
     * 采纳补全
     */
    public static final String APPLY_PROMPT_INLAYS = "codespirit.applyInlays";

    /**
     * 取消补全
     */
    public static final String ESC_PROMPT_INLAYS = "codespirit.endRequest";

    /**
     * 获取快捷键
     *
     * @param actionId action Id
     * @return Short cut string.
     */
    public static String getShortCut(@NotNull String actionId) {
        // Returns "" when the action has no keyboard shortcut; for a two-keystroke shortcut, only
        // the first keystroke is described.
        KeyboardShortcut keyboardShortcut = ActionManager.getInstance().getKeyboardShortcut(actionId);

        if (keyboardShortcut == null) {
            return "";
        }
        String shortcuts = keyboardShortcut.getFirstKeyStroke().toString();
        // Keystroke text such as "shift pressed K" becomes "shift  K"; the leftover double space
        // is absorbed by the whitespace split in getShortCutFormatted.
        return shortcuts.replaceAll("released|pressed|typed", "");
    }

    /**
     * 格式化快捷键
     *
     * @param actionId action Id
     * @return Formatted string.
     */
    public static String getShortCutFormatted(@NotNull String actionId) {
        StringBuilder str = new StringBuilder();
        // An action with no shortcut gives "", which splits into one empty token; the loop skips
        // that token, so substring below always sees at least one character.
        String[] keys = getShortCut(actionId).split("\\s+");
        for (String key : keys) {

            if (key.isEmpty()) {
                continue;
            }
            // On macOS, modifier names are mapped first. Keys macModifierSymbol does not know, and
            // every key on other systems, fall through to the switch.
            String macModifier = SystemInfo.isMac ? macModifierSymbol(key) : null;

            if (macModifier != null) {
                str.append(macModifier).append(" + ");
            } else {

                switch (key) {
                    case "OPEN_BRACKET":
                        str.append("[ + ");
                        break;

                    case "CLOSE_BRACKET":
                        str.append("] + ");
                        break;

                    case "BACK_SLASH":
                        str.append("\\ + ");
                        break;

                    // Capitalises the first letter and lower-cases the rest, e.g. "ENTER" becomes
                    // "Enter" and "shift" becomes "Shift".
                    default:
                        str.append(key.substring(0, 1).toUpperCase(Locale.ROOT))
                                .append(key.substring(1).toLowerCase(Locale.ROOT)).append(" + ");
                        break;
                }
            }
        }
        // Every appended key ends in " + " and has at least one character, so fewer than four
        // characters means nothing was appended. Otherwise the trailing three characters go, e.g.
        // "shift pressed OPEN_BRACKET" builds "Shift + [ + " and returns "Shift + [".
        if (str.length() < 4) {
            return str.toString();
        }
        // 去除最后'+'
        return str.substring(0, str.length() - 3);
    }

    /**
     * Returns null for any key that is not one of the four lower-case modifier names listed; the
     * caller treats null as "not a modifier".
     */
    private static String macModifierSymbol(@NotNull String key) {
        switch (key) {
            case "alt":
                return "Alt(Option)";

            case "control":
                return "Ctrl";

            case "shift":
                return "Shift";

            case "meta":
                return "Cmd";

            default:
                break;
        }
        return null;
    }
}
