/*
 * Draws a one-row toolbar as a block inlay below the caret line and sends mouse clicks on it to
 * editor actions. The constructor measures the text left of the caret to set the left margin, then
 * adds up the widths of the items to size the box. Each paint resets the colours and a running x/y
 * offset, then draws the items left to right through translate. Each clickable item records its
 * horizontal hot range from that offset, so a paint must run before clicks or hovers can match
 * anything. Hovering stores the item in a static field shared by every instance and repaints the
 * inlay to show the highlight.
 */
package com.huawei.snap.code.editor;

import com.intellij.ide.util.PropertiesComponentImpl;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.toolwindow.PromptPanelManager;
import com.huawei.snap.code.util.SpiritStringUtil;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 显示提示信息渲染类
 */
public class ShowAllTipsPromptInlayRenderer implements PromptInlayRenderer, InputHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ShowAllTipsPromptInlayRenderer.class);
    /**
     * 编辑器
     */
    private final Editor editor;

    /**
     * inlay
     */
    private Inlay<PromptInlayRenderer> inlay;

    /**
     * 背景颜色
     */
    private Color tipBackgroundColor;

    /**
     * 宽度
     */
    private int tipWidth = 770;

    /**
     * 高度
     */
    private static final int TIP_HEIGHT = 26;

    /**
     * 圆角
     */
    private static final int TIP_ARC_WIDTH = 6;

    /**
     * 左边距
     */
    private final int tipMarginLeft;

    /**
     * 选中操作颜色
     */
    private Color hoverBackgroundColor;

    /**
     * 操作圆角
     */
    private static final int HOVER_ARC_WIDTH = 4;

    /**
     * 操作padding
     */
    private static final int HOVER_PADDING_LEFT = 4;

    /**
     * 选中操作上边距
     */
    private static final int HOVER_MARGIN_TOP = 2;

    /**
     * 图标宽度
     */
    private static final int ICON_WIDTH = 16;

    /**
     * 分隔符宽度
     */
    private static final int SEPARATOR_WIDTH = 1;

    /**
     * 分隔符高度
     */
    private static final int SEPARATOR_HEIGHT = ICON_WIDTH;

    /**
     * 分隔符颜色
     */
    private Color separatorColor;

    /**
     * 文本字体
     */
    private static final Font LABEL_FONT = new Font(null, Font.PLAIN, 12);

    /**
     * 文本颜色
     */
    private Color labelColor;

    /**
     * 文本y
     */
    private static final int LABEL_Y = 17;

    /**
     * 描述字体
     */
    private static final Font SHORTCUT_FONT = new Font(null, Font.PLAIN, 12);

    /**
     * 描述颜色
     */
    private Color shortcutColor;

    /**
     * 描述边框线宽
     */
    private static final int SHORTCUT_BORDER_WIDTH = 1;

    /**
     * 描述边框线颜色
     */
    private Color shortcutBorderColor;

    /**
     * 描述边框圆角
     */
    private static final int SHORTCUT_BORDER_REDIUS = 4;

    /**
     * 描述左边距
     */
    private static final int SHORTCUT_PADDING_LEFT = 4;

    /**
     * 描述上边距
     */
    private static final int SHORTCUT_MARGIN_TOP = 4;

    /**
     * icon和文本之间的gap
     */
    private static final int GAP_ICON_LABEL = 4;

    /**
     * 文本和描述之间的gap
     */
    private static final int GAP_LABEL_SHORTCUT = 4;

    /**
     * 图标
     */
    private static final Icon ICON_LOGO = IconLoader.getIcon("icons/logo.svg", ShowAllTipsPromptInlayRenderer.class);

    /**
     * 展开icon
     */
    private static final Icon ICON_MORE = IconLoader.getIcon("icons/more_vertical.svg", ShowAllTipsPromptInlayRenderer.class);

    /**
     * 右箭头图标
     */
    private static final Icon RIGHT_ICON_SVG = IconLoader.getIcon("/icons/right.svg", ShowAllTipsPromptInlayRenderer.class);

    /**
     * 扩展区域：接受
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_ACCEPT = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.accept"), ShortcutsUtil.getShortCutFormatted("codespirit.applyInlays"), true);

    /**
     * 扩展区域：逐词接受
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_ACCEPT_BY_WORD = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.accept.word"), ShortcutsUtil.getShortCutFormatted("EditorNextWord"), true);

    /**
     * 扩展区域：拒绝
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_ESC = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.cancel"), ShortcutsUtil.getShortCutFormatted("codespirit.endRequest"), true);

    /**
     * 扩展区域：提示上一条
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_PREV = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.prev"), ShortcutsUtil.getShortCutFormatted("codespirit.cyclePrevInlays"), true);

    /**
     * 扩展区域：提示下一条
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_NEXT = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.next"), ShortcutsUtil.getShortCutFormatted("codespirit.cycleNextInlays"), true);

    /**
     * 扩展区域：重新生成
     */
    private ShowAllTipsPromptInlayRenderer.Operation OPT_REGENERATE = new ShowAllTipsPromptInlayRenderer.Operation(null, I18nBundle.message("code.generation.regenerate"), ShortcutsUtil.getShortCutFormatted("codespirit.regenerate"), true);

    /**
     * 扩展区域：当前选中/总数
     */
    private static final ShowAllTipsPromptInlayRenderer.Operation OPT_RESULT = new ShowAllTipsPromptInlayRenderer.Operation(null, "1/1", null, false);

    /**
     * 扩展区域：更多
     */
    private static final ShowAllTipsPromptInlayRenderer.Operation OPT_MORE = new ShowAllTipsPromptInlayRenderer.Operation(ICON_MORE, null, null, true);

    /**
     * 扩展区域：始终隐藏
     */
    private static final String OPT_MORE_MENU_ALWAYS_HIDE = I18nBundle.message("code.generation.more.always.hide");

    /**
     * 总计数
     */
    private final int resultCount;

    /**
     * 当前选中的数
     */
    private final int chooseCount;

    /**
     * 鼠标悬停的操作
     */
    private static ShowAllTipsPromptInlayRenderer.Operation hoveredOperation;

    /**
     * 构造函数
     *
     * @param resultCount  结果的数量
     * @param chooseCount  当前选中的数
     * @param metaText     元信息，未使用
     * @param editor       编辑器
     * @param isFoldRegion 是否折叠
     * @param leftText     联想当行光标左侧文本
     */
    public ShowAllTipsPromptInlayRenderer(int resultCount, int chooseCount, String metaText, Editor editor, boolean isFoldRegion, String leftText) {
        this.editor = editor;
        this.resultCount = resultCount;
        this.chooseCount = chooseCount;
        // The margin is the pixel width of the caret line's text up to the caret, so the box
        // starts under the caret column; tabs are first replaced using the editor's indent size.
        int offset = editor.getCaretModel().getOffset();
        int lineNumber = editor.getDocument().getLineNumber(offset);
        int startOffset = editor.getDocument().getLineStartOffset(lineNumber);
        int indentNum = SpiritStringUtil.getIndentNum(editor);
        // For a fold region the caller supplies leftText instead of the text read from the
        // document line.
        String text = isFoldRegion ? leftText : SpiritStringUtil.replaceTab(editor.getDocument().getText().substring(startOffset, offset), indentNum);
        // Measured in the global scheme's plain editor font, e.g. eight characters at 7 px each
        // give a 56 px margin.
        this.tipMarginLeft = GraphicsUtil.stringWidth(text, EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN));
        // Runs after the instance Operation fields are initialized, since it reads their labels
        // and shortcuts.
        updateTipWidth();
    }

    /**
     * Sizes the box from the measured widths of all eight items and adds a fixed 200 px, e.g.
     * items totalling 560 px give a 760 px box. OPT_RESULT is static, so its label here is
     * whatever count the latest paint of any renderer set, or "1/1" before any paint.
     */
    private void updateTipWidth() {
        int operationsStrWidth = getOptWidth(OPT_ACCEPT.getIcon(), OPT_ACCEPT.getLabel(), OPT_ACCEPT.getShortcut()) +
                getOptWidth(OPT_ACCEPT_BY_WORD.getIcon(), OPT_ACCEPT_BY_WORD.getLabel(), OPT_ACCEPT_BY_WORD.getShortcut()) +
                getOptWidth(OPT_ESC.getIcon(), OPT_ESC.getLabel(), OPT_ESC.getShortcut()) +
                getOptWidth(OPT_PREV.getIcon(), OPT_PREV.getLabel(), OPT_PREV.getShortcut()) +
                getOptWidth(OPT_NEXT.getIcon(), OPT_NEXT.getLabel(), OPT_NEXT.getShortcut()) +
                getOptWidth(OPT_REGENERATE.getIcon(), OPT_REGENERATE.getLabel(), OPT_REGENERATE.getShortcut()) +
                getOptWidth(OPT_RESULT.getIcon(), OPT_RESULT.getLabel(), OPT_RESULT.getShortcut()) +
                getOptWidth(OPT_MORE.getIcon(), OPT_MORE.getLabel(), OPT_MORE.getShortcut());
        tipWidth = operationsStrWidth + 200;
    }

    /**
     * The margin is included because the box is drawn shifted right by tipMarginLeft, e.g. a 760
     * px box with a 56 px margin reports 816.
     */
    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        return tipWidth + tipMarginLeft;
    }

    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return TIP_HEIGHT;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics2D graphics2D, @NotNull Rectangle2D targetRegion, @NotNull TextAttributes textAttributes) {
        // Re-reads the scheme colours on every paint, so a theme change shows at the next repaint,
        // and zeroes curX/curY so the hot ranges are rebuilt from the same origin each time.
        reset();
        // Works on a copy so the translations below do not carry over to the caller's Graphics;
        // the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics2D.create();
        paintTip(g, targetRegion);
        paintLogo(g);
        // Spacing before each item: 12 px after the logo, 16 px between items in a group, and 12
        // px on each side of a separator.
        paintOpt(g, 12, OPT_ACCEPT);
        paintOpt(g, GAP_ICON_LABEL * 4, OPT_ACCEPT_BY_WORD);
        paintOpt(g, GAP_ICON_LABEL * 4, OPT_ESC);
        paintSeparator(g, GAP_ICON_LABEL * 3);
        paintOpt(g, GAP_ICON_LABEL * 3, OPT_PREV);
        paintOpt(g, GAP_ICON_LABEL * 4, OPT_NEXT);
        paintOpt(g, GAP_ICON_LABEL * 4, OPT_REGENERATE);
        paintSeparator(g, GAP_ICON_LABEL * 3);
        // OPT_RESULT is static, so its label is rewritten with this renderer's counts just before
        // it is measured and drawn, e.g. chooseCount 2 and resultCount 5 show "2/5".
        OPT_RESULT.setLabel(chooseCount + "/" + resultCount);
        paintOpt(g, GAP_ICON_LABEL * 3, OPT_RESULT);
        paintOpt(g, GAP_ICON_LABEL * 3, OPT_MORE);
        g.dispose();
    }

    /**
     * Running offset of the graphics origin since reset(); translate() keeps it in step with the
     * Graphics transform, and paintOpt derives the hot ranges from it.
     */
    private double curX = 0.00d;
    private double curY = 0.00d;

    private void reset() {
        curX = 0.00d;
        curY = 0.00d;
        EditorColorsManager editorColorsManager = EditorColorsManager.getInstance();
        EditorColorsScheme scheme = editorColorsManager.getGlobalScheme();
        // The box takes the gutter background and the hover highlight takes the editor background;
        // separators, shortcut text and borders all use the line-number colour.
        tipBackgroundColor = scheme.getColor(EditorColors.GUTTER_BACKGROUND);
        hoverBackgroundColor = scheme.getDefaultBackground();
        separatorColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);
        labelColor = scheme.getDefaultForeground();
        shortcutColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);
        shortcutBorderColor = scheme.getColor(EditorColors.LINE_NUMBERS_COLOR);
    }

    private void paintTip(@NotNull Graphics2D g, @NotNull Rectangle2D targetRegion) {
        // Moves right by the margin and down to the inlay's row; later drawing is relative to the
        // box's top-left corner, while curX and curY still include these offsets.
        translate(g, tipMarginLeft, targetRegion.getY());
        g.setColor(tipBackgroundColor);
        // draw background
        g.fillRoundRect(0, 0, tipWidth, TIP_HEIGHT, TIP_ARC_WIDTH, TIP_ARC_WIDTH);
        g.setColor(shortcutBorderColor);
        // draw border
        g.drawRoundRect(0, 0, tipWidth, TIP_HEIGHT, TIP_ARC_WIDTH, TIP_ARC_WIDTH);
    }

    private void paintLogo(@NotNull Graphics2D g) {
        // Applies an 8 px inset from the box edge, then moves past the 16 px logo, leaving the
        // origin just right of it.
        translate(g, 8, 0);
        translate(g, paintIcon(g, ICON_LOGO, ICON_WIDTH), 0);
    }

    private void paintSeparator(@NotNull Graphics2D g, int marginLeft) {
        translate(g, marginLeft, 0);
        g.setColor(separatorColor);
        g.setStroke(new BasicStroke(SEPARATOR_WIDTH));
        // The line runs from y 5 to 21 (26 minus 5), centred in the row, and the origin then moves
        // 1 px for its width.
        int y = 5;
        g.drawLine(0, y, 0, TIP_HEIGHT - y);
        translate(g, SEPARATOR_WIDTH, 0);
    }

    /**
     * Draws one item at marginLeft past the current origin and, for clickable items, records its
     * horizontal hot range in curX terms.
     */
    private void paintOpt(@NotNull Graphics2D g, int marginLeft, @NotNull ShowAllTipsPromptInlayRenderer.Operation operation) {
        translate(g, marginLeft, 0);
        int width = getOptWidth(operation.getIcon(), operation.getLabel(), operation.getShortcut());
        // Hover is matched through Operation.equals, which compares labels only, so the highlight
        // follows whichever item mouseMoved stored.
        if (operation.isCanClick() && operation.equals(hoveredOperation)) {
            // The highlight is drawn before the content so the text sits on top; it spans from 4
            // px left of the origin to width + 8 px right of it.
            setHoverBackground(g, width + GAP_ICON_LABEL * 2);
        }
        paintOpt(g, operation.getIcon(), operation.getLabel(), operation.getShortcut());
        if (operation.isCanClick()) {
            // After painting, curX sits past the item. The shortcut border is 4 px wider than
            // getOptWidth counts, so an item with a shortcut advances width + 4, giving x1 at its
            // start and x2 at start + width + 8. The icon-only OPT_MORE measures 16 and advances
            // 16, giving x1 = start − 4 and x2 = start + 20.
            operation.getHotArea().setX1(curX - width - HOVER_PADDING_LEFT);
            // The y bounds are recorded too, but the mouse handlers compare x only.
            operation.getHotArea().setY1(curY + HOVER_MARGIN_TOP);
            operation.getHotArea().setX2(curX + HOVER_PADDING_LEFT);
            operation.getHotArea().setY2(curY + TIP_HEIGHT - HOVER_MARGIN_TOP);
        }
    }

    private void setHoverBackground(@NotNull Graphics2D g, int width) {
        g.setColor(hoverBackgroundColor);
        // The highlight is 22 px tall: the 26 px row less 2 px at the top and 2 px at the bottom.
        g.fillRoundRect(-HOVER_PADDING_LEFT, HOVER_MARGIN_TOP, width + HOVER_PADDING_LEFT, TIP_HEIGHT - HOVER_MARGIN_TOP * 2, HOVER_ARC_WIDTH, HOVER_ARC_WIDTH);
    }

    /**
     * Sums only the parts that are present: a 16 px icon; the label width, plus a 4 px gap if an
     * icon precedes it; and the shortcut width plus its 4 px padding, plus a 4 px gap if a label
     * precedes it. Blank labels or shortcuts add nothing, so OPT_MORE measures 16.
     */
    private int getOptWidth(@Nullable Icon icon, @Nullable String label, @Nullable String shortcut) {
        int width = 0;
        //icon
        if (icon != null) {
            width += ICON_WIDTH;
        }
        // label
        if (StringUtils.isNotBlank(label)) {
            if (icon != null) {
                width += GAP_ICON_LABEL;
            }
            width += GraphicsUtil.stringWidth(label, LABEL_FONT);
        }

        // shortcut
        if (StringUtils.isNotBlank(shortcut)) {
            if (StringUtils.isNotBlank(label)) {
                width += GAP_LABEL_SHORTCUT;
            }
            width += GraphicsUtil.stringWidth(shortcut, LABEL_FONT) + SHORTCUT_PADDING_LEFT;
        }
        return width;
    }

    /**
     * Draws the parts left to right and advances the origin past each one, in the same order and
     * with the same gaps that getOptWidth uses.
     */
    private void paintOpt(@NotNull Graphics2D g, @Nullable Icon icon, @Nullable String label, @Nullable String shortcut) {
        // icon
        if (icon != null) {
            int iconWidth = paintIcon(g, icon, ICON_WIDTH);
            translate(g, iconWidth, 0);
        }
        // label
        if (StringUtils.isNotBlank(label)) {
            if (icon != null) {
                translate(g, GAP_ICON_LABEL, 0);
            }
            g.setFont(LABEL_FONT);
            g.setColor(labelColor);
            // The baseline sits at y 17 within the 26 px row.
            g.drawString(label, 0, LABEL_Y);
            int labelWidth = GraphicsUtil.stringWidth(label, LABEL_FONT);
            translate(g, labelWidth, 0);
        }

        // shortcut
        if (StringUtils.isNotBlank(shortcut)) {
            if (StringUtils.isNotBlank(label)) {
                translate(g, GAP_LABEL_SHORTCUT, 0);
            }
            // Shortcut text is inset 4 px inside its border; the origin then steps back so the
            // border starts right after the gap.
            translate(g, SHORTCUT_PADDING_LEFT, 0);
            g.setFont(SHORTCUT_FONT);
            g.setColor(shortcutColor);
            g.drawString(shortcut, 0, LABEL_Y);
            translate(g, -SHORTCUT_PADDING_LEFT, 0);
            g.setColor(shortcutBorderColor);
            g.setStroke(new BasicStroke(SHORTCUT_BORDER_WIDTH));
            // The border is the text width plus 4 px of padding on each side, e.g. a 30 px
            // shortcut gets a 38 px by 18 px box, and the origin advances by the full 38.
            int rectWidth = GraphicsUtil.stringWidth(shortcut, LABEL_FONT) + SHORTCUT_PADDING_LEFT * 2;
            g.drawRoundRect(0, SHORTCUT_MARGIN_TOP, rectWidth, TIP_HEIGHT - SHORTCUT_MARGIN_TOP * 2, SHORTCUT_BORDER_REDIUS, SHORTCUT_BORDER_REDIUS);
            translate(g, rectWidth, 0);
        }
    }

    /**
     * Renders the icon into an off-screen translucent image of its natural size, scaled so its
     * width becomes iconWidth, then draws that image 5 px below the row top; e.g. a 32 px icon is
     * drawn at scale 0.5. It returns iconWidth rather than the natural width, so callers advance
     * by the target size.
     */
    private int paintIcon(@NotNull Graphics2D g, Icon icon, int iconWidth) {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        BufferedImage image = gc.createCompatibleImage(icon.getIconWidth(), icon.getIconHeight(), Transparency.TRANSLUCENT);
        Graphics2D imageGraphics = image.createGraphics();
        double scale = 1.00d * iconWidth / image.getWidth();
        imageGraphics.scale(scale, scale);
        icon.paintIcon(null, imageGraphics, 0, 0);
        imageGraphics.dispose();
        g.drawImage(image, 0, 5, null);
        return iconWidth;
    }

    /**
     * Every origin move must go through here; a direct g.translate would leave curX/curY behind
     * and shift every later hot range.
     */
    private void translate(@NotNull Graphics2D g, double x, double y) {
        g.translate(x, y);
        this.curX += x;
        this.curY += y;
    }

    /**
     * 鼠标点击事件
     * - 接受 apply completion
     * - 逐词接受 execute next word action
     * - 取消 execute end request action
     * - 向左/上 prev
     * - 向右/下 next
     * - 重新生成 regenerate code
     * - 更多 show always hide menu
     *
     * @param e 点击事件
     * @param p 点击的位置point
     */
    @Override
    public void mouseClicked(@NotNull MouseEvent e, @NotNull Point p) {
        try {
            Project project = editor.getProject();
            // Without a project the click is ignored.
            if (null == project) {
                return;
            }
            // Only x is tested, against the ranges left by the latest paint and in drawing order,
            // and the first match wins. Before any paint every range is 0 to 0, so only x = 0
            // matches, and it selects accept.
            double x = p.getX();
            if (x >= OPT_ACCEPT.getHotArea().getX1() && x <= OPT_ACCEPT.getHotArea().getX2()) {
                // The manager's menu-accept flag is set for the duration of the apply and dispose
                // calls and cleared after them.
                EditorApplyManager.getInstance().setUseMenuAcceptButton(true);
                CodePromptEditorManager.getInstance().applyCompletion(project, this.editor);
                CodePromptEditorManager.getInstance().disposeInlays(this.editor, false);
                EditorApplyManager.getInstance().setUseMenuAcceptButton(false);
            } else if (x >= OPT_ACCEPT_BY_WORD.getHotArea().getX1() && x <= OPT_ACCEPT_BY_WORD.getHotArea().getX2()) {
                // Runs the editor's next-word action with this click as its input event; nothing
                // happens if that action is not registered.
                AnAction nextWordAction = ActionManager.getInstance().getAction("EditorNextWord");
                if (nextWordAction != null) {
                    ActionManager.getInstance().tryToExecute(nextWordAction, e, null, null, true);
                }
            } else if (x >= OPT_ESC.getHotArea().getX1() && x <= OPT_ESC.getHotArea().getX2()) {
                // Ends the request the same way, through the registered end-request action, if it
                // exists.
                AnAction endRequestAction = ActionManager.getInstance().getAction("codespirit.endRequest");
                if (endRequestAction != null) {
                    ActionManager.getInstance().tryToExecute(endRequestAction, e, null, null, true);
                }
            } else if (x >= OPT_PREV.getHotArea().getX1() && x <= OPT_PREV.getHotArea().getX2()) {
                // Previous, next and regenerate are passed to the panel manager together with this
                // editor.
                PromptPanelManager.getInstance().showPrevInlaySet(editor);
            } else if (x >= OPT_NEXT.getHotArea().getX1() && x <= OPT_NEXT.getHotArea().getX2()) {
                PromptPanelManager.getInstance().showNextInlaySet(editor);
            } else if (x >= OPT_REGENERATE.getHotArea().getX1() && x <= OPT_REGENERATE.getHotArea().getX2()) {
                PromptPanelManager.getInstance().regenerateCode(editor);
            } else if (x >= OPT_MORE.getHotArea().getX1() && x <= OPT_MORE.getHotArea().getX2()) {
                // Shows a one-item popup at the click point; choosing the item stores the enable
                // value under the toolbar switch key in the application properties.
                JPopupMenu popupMenu = new JPopupMenu();
                JMenuItem item = new JMenuItem(OPT_MORE_MENU_ALWAYS_HIDE, RIGHT_ICON_SVG);
                item.addActionListener(e1 -> {
                    ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch", CommonSwitchEnum.enable.value);
                });
                popupMenu.add(item);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        } catch (Exception ex) {
            // Any failure from the actions above is logged and not rethrown.
            LOG.error("click tips failed: ", ex);
        }
    }

    @Override
    public void mouseExited() {
        // Clears the static hover so no item stays highlighted, restores the text cursor and
        // repaints; setInlay must have been called before any mouse event reaches here.
        hoveredOperation = null;
        resetCursor();
        inlay.update();
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent e, @NotNull Point p) {
        // The hover is cleared first, so a pointer between items or over the counter ends with
        // none; the hand cursor is set whether or not an item is under the pointer.
        hoveredOperation = null;
        double x = p.getX();
        setHandCursor();
        if (x >= OPT_ACCEPT.getHotArea().getX1() && x <= OPT_ACCEPT.getHotArea().getX2()) {
            hoveredOperation = OPT_ACCEPT;
        } else if (x >= OPT_ACCEPT_BY_WORD.getHotArea().getX1() && x <= OPT_ACCEPT_BY_WORD.getHotArea().getX2()) {
            hoveredOperation = OPT_ACCEPT_BY_WORD;
        } else if (x >= OPT_ESC.getHotArea().getX1() && x <= OPT_ESC.getHotArea().getX2()) {
            hoveredOperation = OPT_ESC;
        } else if (x >= OPT_PREV.getHotArea().getX1() && x <= OPT_PREV.getHotArea().getX2()) {
            hoveredOperation = OPT_PREV;
        } else if (x >= OPT_NEXT.getHotArea().getX1() && x <= OPT_NEXT.getHotArea().getX2()) {
            hoveredOperation = OPT_NEXT;
        } else if (x >= OPT_REGENERATE.getHotArea().getX1() && x <= OPT_REGENERATE.getHotArea().getX2()) {
            hoveredOperation = OPT_REGENERATE;
        } else if (x >= OPT_MORE.getHotArea().getX1() && x <= OPT_MORE.getHotArea().getX2()) {
            hoveredOperation = OPT_MORE;
        }
        // Repaints so that paintOpt draws the highlight for the newly stored item.
        inlay.update();
    }

    private void setHandCursor() {
        this.editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void resetCursor() {
        this.editor.getContentComponent().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }

    @Override
    public @NotNull List<String> getContentLines() {
        return null;
    }

    @Override
    public @NotNull Inlay<PromptInlayRenderer> getInlay() {
        return inlay;
    }

    @Override
    public @NotNull PromptCompletionType getType() {
        // Always reported as a block completion type.
        return PromptCompletionType.BLOCK;
    }

    /**
     * The caller sets this after creating the inlay; the mouse handlers call update() on it.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    /**
     * Describes one toolbar item; Lombok supplies the accessors, while the equals and hashCode
     * below replace the generated ones.
     */
    @Data
    private static class Operation {
        Icon icon;
        String label;
        String shortcut;
        boolean canClick;

        /**
         * Only clickable items get a hotArea. It stays null for OPT_RESULT, which is why paintOpt
         * guards it with canClick and the mouse handlers never test it.
         */
        Position hotArea;

        public Operation(Icon icon, String label, String shortcut, boolean canClick) {
            this.icon = icon;
            this.label = label;
            this.shortcut = shortcut;
            this.canClick = canClick;
            if (canClick) {
                hotArea = new Position();
            }
        }

        // operations are identified by their label only
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                Operation operation = (Operation) o;
                // Two items with the same label compare equal, and so do two items whose labels
                // are both null.
                return Objects.equals(label, operation.label);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the label alone, which keeps it consistent with equals.
            return Objects.hash(label);
        }

        @Data
        private static class Position {
            /**
             * Edges of the hot range; all are 0.0 until the first paint sets them.
             */
            double x1;
            double y1;
            double x2;
            double y2;
        }
    }
}
