/*
 * Builds the small strip of actions shown next to a text selection: a plugin logo, an inline chat
 * entry when inline chat is available for the editor, and an Add To Chat entry. Each entry is a
 * clickable panel that runs the action named by its shortcut id. The constructor builds the whole
 * panel, adding up each entry's width so callers can read getRootPanel and getWidth right away and
 * size the popup from them. Height is the editor line height, capped at 26.
 */
package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.IconUtils;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.action.InlineChatBaseAction;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.util.ActionUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 编辑器上下文操作
 */
public class EditorPopupUi implements Disposable {
    // 字体
    private final Font labelFont;
    // logo 默认尺寸
    private static final int ICON_WIDTH = 16;
    // 主面板
    private JPanel rootPanel;
    // 展示组件宽度
    private double width;
    // 展示组件高度
    private final int height;
    private final Project myProject;
    private final Editor myEditor;

    public EditorPopupUi(@NotNull Editor editor) {
        myEditor = editor;
        myProject = editor.getProject();
        // Caps the strip height at 26: a 30 px line height gives 26, while an 18 px line height
        // stays 18.
        height = Math.min(editor.getLineHeight(), 26);
        // Label font size follows the editor font but never exceeds 12.
        labelFont = new Font(null, Font.PLAIN, Math.min(12, editor.getColorsScheme().getEditorFontSize()));
        init();
    }

    /**
     * 初始化主面板
     */
    private void init() {
        // GridBagLayout with HORIZONTAL fill places the entries in one row, and every entry shares
        // the same 3 px insets from gbc.
        rootPanel = new JPanel(new GridBagLayout());
        rootPanel.setRequestFocusEnabled(true);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = JBUI.insets(3);
        // Running total of the strip width, built from each component's width plus a spacing
        // allowance and then applied as a fixed size.
        double tipWidth = 0;
        // 添加logo图标
        JLabel logoLabel = new JLabel(IconUtils.LOGO_12PX);
        logoLabel.setToolTipText(PluginInfoUtils.getPluginName());
        logoLabel.setPreferredSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        logoLabel.setMinimumSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        logoLabel.setMaximumSize(new Dimension(ICON_WIDTH, ICON_WIDTH));
        // logo占用的宽度（含间距）
        tipWidth += ICON_WIDTH + 10;
        rootPanel.add(logoLabel, gbc);
        InlineChatService service = InlineChatService.getInstance(myProject);
        // 添加inline chat操作
        if (InlineChatBaseAction.shouldBeAvailable(myEditor)) {
            // inline chat显示状态
            if (service.isInlineChatShown()) {
                // The label depends on whether inline chat is already shown, and the +6 allows for
                // spacing between entries. For example, with the logo at 26, this entry at 80 and
                // Add To Chat at 90, the total is 26+86+96=208.
                tipWidth += addTextOperation(gbc, "code.chat.inline.addEdit", "chat.inline.add") + 6;
            } else {
                tipWidth += addTextOperation(gbc, "code.chat.inline.edit", "chat.inline.show") + 6;
            }
        }
        // 添加 Add To Chat 操作
        tipWidth += addTextOperation(gbc, "CodeMate.Internal.AddToChat", "add.to.chat") + 6;
        // 设置面板尺寸
        rootPanel.setPreferredSize(new Dimension((int) tipWidth, height));
        // Preferred, minimum and maximum sizes are all set to the same value so the layout cannot
        // stretch or shrink the strip.
        rootPanel.setMinimumSize(new Dimension((int) tipWidth, height));
        rootPanel.setMaximumSize(new Dimension((int) tipWidth, height));
        // Kept so callers can size the popup without re-measuring the panel.
        width = tipWidth;
    }

    /**
     * 添加文字的操作
     *
     * @param gbc         布局
     * @param shortcutId  快捷键id
     * @param textId      文本多语言id
     * @param i18nArgs    多语言的参数
     * @return 操作面板的宽度
     */
    private double addTextOperation(GridBagConstraints gbc, String shortcutId, String textId, Object... i18nArgs) {
        // 创建操作面板
        JPanel panel = new JPanel(new GridBagLayout());
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme scheme = editorColorsManager.getGlobalScheme();
        // Uses the gutter background from the global scheme, not the editor's own scheme.
        Color background = scheme.getColor(EditorColors.GUTTER_BACKGROUND);
        // The root background is set here, before the hover color below reads it back.
        rootPanel.setBackground(background);
        panel.setBackground(background);
        // 操作名称，来自插件文本资源
        String optText = I18nBundle.message(textId, i18nArgs);
        JLabel optLabel = new JLabel(optText);
        optLabel.setForeground(scheme.getDefaultForeground());
        optLabel.setFont(labelFont);
        // 操作快捷键，来自Idea shortcut
        String shortcut = ShortcutsUtil.getShortCutFormatted(shortcutId);
        // A missing or blank shortcut shows an empty label instead of the raw value.
        JLabel shortcutLabel = new JLabel(StringUtils.isBlank(shortcut) ? "" : shortcut);
        shortcutLabel.setForeground(scheme.getColor(EditorColors.LINE_NUMBERS_COLOR));
        shortcutLabel.setFont(labelFont);
        // 文本和快捷键布局到面板
        panel.add(optLabel, gbc);
        panel.add(shortcutLabel, gbc);
        // 添加鼠标事件
        Color rootBgColor = rootPanel.getBackground();
        Color baseColor = scheme.getDefaultBackground();
        double alpha = baseColor.getAlpha() / 255D;
        // Blends the default background over the root background using the default background's
        // alpha. With alpha 255 the hover color is exactly the default background, and with alpha
        // 0 it equals the root background.
        Color hoverColor = new Color((int) (baseColor.getRed() * alpha + rootBgColor.getRed() * (1 - alpha)),
                (int) (baseColor.getGreen() * alpha + rootBgColor.getGreen() * (1 - alpha)),
                (int) (baseColor.getBlue() * alpha + rootBgColor.getBlue() * (1 - alpha)));
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The same id that was used to look up the shortcut text selects the action to
                // run.
                ActionUtil.executeInlineChatAction(shortcutId);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // A null background makes the panel show its parent's color again, which undoes
                // the hover tint.
                panel.setBackground(null);
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                panel.setBackground(hoverColor);
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        });
        // 面板布局到主面板
        rootPanel.add(panel, gbc);
        // 返回操作面板的宽度
        return panel.getPreferredSize().getWidth();
    }

    /**
     * Nothing to release here; the instance is registered as a child of its popup, so it is
     * disposed with it.
     */
    @Override
    public void dispose() {
        // no implementation
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }

    public double getWidth() {
        return width;
    }
}
