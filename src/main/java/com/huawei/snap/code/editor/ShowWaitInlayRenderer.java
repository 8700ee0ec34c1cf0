/*
 * Draws the in-progress placeholder shown at the caret while code generation runs: a rounded,
 * theme-coloured box holding a scaled loading icon and a localized title. The constructor captures
 * the editor, the plain editor font, and the caret line's text before the caret, with tabs
 * expanded by the indent width, or a caller-supplied text for folded regions. paint measures that
 * text in the editor font to shift the box right so it sits after the typed text, clamped to the
 * visible area width. The mouse handlers are empty.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.util.SpiritStringUtil;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.ide.ui.UISettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.GraphicsUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成进行中时，在光标处展示加载图标和提示文字
 *
 */
public class ShowWaitInlayRenderer implements PromptInlayRenderer, InputHandler {

    private static final Logger log = LoggerFactory.getLogger(ShowWaitInlayRenderer.class);

    private static final Icon LOADING_ICON_SVG = IconLoader.getIcon("icons/loading.svg", ShowWaitInlayRenderer.class);

    private static final int ICON_WIDTH = 24;

    private static final int HEAD_GAP = 30;
    private Font font;

    private String lineTextBeforeCursor = "";

    private final int iconGap;

    private Inlay<PromptInlayRenderer> inlay;

    private final Editor globalEditor;

    public ShowWaitInlayRenderer(Editor editor, boolean isFoldRegion, String beforeCursor) {
        this.globalEditor = editor;
        // icon间隙
        int editorFontSize = 100;
        // The gap is fixed at 100 regardless of font size, so the inlay is always 377 px wide and
        // paint's box is drawn 200 px tall before clipping.
        this.iconGap = editorFontSize;

        // 按当前编辑器字体计算文本宽度
        font = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);

        // 获取正在编写的行
        final int caretOffset = editor.getCaretModel().getOffset();
        final int lineNumber = editor.getDocument().getLineNumber(caretOffset);
        // Line start and caret offset bound the substring below, so it never spans more than the
        // caret's line.
        final int lineStartOffset = editor.getDocument().getLineStartOffset(lineNumber);
        EditorUtil.getVisualLineEndOffset(editor, 1);
        int indentNum = SpiritStringUtil.getIndentNum(editor);
        // 光标前的文本，tab按缩进替换
        if (!isFoldRegion) {
            this.lineTextBeforeCursor = SpiritStringUtil.replaceTab(
                    editor.getDocument().getText().substring(lineStartOffset, caretOffset),
                    indentNum);
        } else {
            // When the caret sits in a folded region, the document substring is not used; the
            // caller's text is measured instead.
            this.lineTextBeforeCursor = beforeCursor;
        }
    }

    /**
     * set to three icons in the same row
     */
    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // 30 + (24 + 100) * 3 - 25 = 377 pixels, since iconGap is always 100 here.
        return HEAD_GAP + (ICON_WIDTH + this.iconGap) * 3 - 25;
    }

    /**
     * set the height of the icon
     */
    @Override
    public int calcHeightInPixels(@NotNull Inlay inlay) {
        return ICON_WIDTH;
    }

    @Override
    public void paint(
            @NotNull Inlay inlay,
            @NotNull Graphics2D graph,
            @NotNull Rectangle2D region,
            @NotNull TextAttributes textAttributes) {
        // The box is 150 px wide and iconGap (100) is its half-height; both are clamped or clipped
        // below.
        int width = 150;
        int height = this.iconGap;
        Graphics2D g2 = (Graphics2D) graph.create();
        // Pixel width of the text before the caret in the editor font; used as the box's x offset
        // so the box starts where the typed text ends.
        int newWidth = GraphicsUtil.stringWidth(lineTextBeforeCursor, font);

        Rectangle visibleArea = this.globalEditor.getScrollingModel().getVisibleArea();
        // This is the visible area's width in pixels, not a column count.
        int maxVisualColumn = visibleArea.width;

        // Clamping keeps the box inside the visible area: with a 600 px view and 500 px of text,
        // 500 + 150 > 600, so the offset becomes 450 and the box ends at 600; with a 120 px view
        // the box shrinks to 120 and the offset goes to 0.
        if (width > maxVisualColumn) {
            width = maxVisualColumn;
        }
        if (newWidth + width > maxVisualColumn) {
            newWidth = maxVisualColumn - width;
        }
        UISettings.setupAntialiasing(g2);
        // Only the vertical position comes from the inlay region; the horizontal position is the
        // measured text width from the graphics origin, not region.getX().
        g2.translate(newWidth, region.getY());
        // 核心绘图区域（不包括加载图标）

        Color backgroundColor = getColors().getLeft();
        Color textColor = getColors().getRight();
        // The clip limits drawing to the inlay's size, so the 200 px tall rounded box shows only
        // as tall as the region, e.g. 24 px.
        g2.setClip(0, 0, (int) region.getWidth(), (int) region.getHeight());
        g2.setColor(backgroundColor);

        g2.fillRoundRect(0, 0, width, height * 2, 6, 6);
        float strokeWidth = 4;
        g2.setStroke(new BasicStroke(strokeWidth));

        // 8 px left padding inside the box before the icon.
        int offset = 8;
        g2.translate(offset, 0);

        // The icon is drawn at x 0 and the title starts after the scaled icon width plus a 4 px
        // gap.
        int x = paintIcon(g2, LOADING_ICON_SVG, 0);
        g2.translate(x + 4, 0);

        g2.setColor(textColor);
        // The title uses a fixed 12-point default font, independent of the editor font; baseline
        // 17 sits inside the 24 px inlay height.
        g2.setFont(new Font(null, Font.PLAIN, 12));
        g2.drawString(I18nBundle.message("code.generation.inlay.task.title"), 0.0f, 17.0f);
        g2.dispose();
    }

    private Pair<Color, Color> getColors() {
        // Only the "light" theme gets the pale background with black text; every other value gets
        // the dark background with white text.
        if (UiUtils.getEditorThemeColor().equals("light")) {
            return Pair.of(new Color(249, 244, 243), Color.BLACK);
        }
        return Pair.of(new Color(60, 63, 65), Color.WHITE);
    }

    /**
     * Renders the icon into a translucent image of its native size, scaled so its width matches
     * the image graphics' default font size. For example a 16 px icon with a 12-point font gives
     * scale 0.75, draws it 12 px wide at y = (24 + 2 - 12) / 2 = 7, and returns 12.
     */
    private int paintIcon(Graphics2D g2d, Icon icon, int x) {
        // 获取图标的宽度和高度
        final int width = icon.getIconWidth();
        final int height = icon.getIconHeight();

        // 创建一个兼容的BufferedImage用于缩放图标
        GraphicsConfiguration gc = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();
        BufferedImage iconImg = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);

        // 按照文字高度缩放
        final Graphics2D imageGraphics = iconImg.createGraphics();
        final double scale = (double) imageGraphics.getFont().getSize() / iconImg.getWidth();
        imageGraphics.scale(scale, scale);
        final int iconWidth = (int) (width * scale);

        // 绘制缩放后的图标到BufferedImage
        icon.paintIcon(null, imageGraphics, 0, 0);
        imageGraphics.dispose();
        final int y = (ICON_WIDTH + 2 - imageGraphics.getFont().getSize()) / 2;
        // 绘制缩放后的BufferedImage到目标Graphics2D
        g2d.drawImage(iconImg, x, y, null);
        // Returns the scaled width rather than the image width, so the caller's text offset
        // follows what was actually drawn.
        return iconWidth;
    }

    /**
     * Must be set with the inlay this renderer belongs to; getInlay otherwise returns null.
     */
    public void setInlay(Inlay<PromptInlayRenderer> inlay) {
        this.inlay = inlay;
    }

    @Override
    @NotNull
    public List<String> getContentLines() {
        return null;
    }

    @Override
    public Inlay<PromptInlayRenderer> getInlay() {
        return this.inlay;
    }

    @Override
    @NotNull
    public PromptCompletionType getType() {
        return null;
    }

    @Override
    public void mouseClicked(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
    }

    @Override
    public void mouseExited() {
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent mouseEvent, @NotNull Point point) {
    }
}
