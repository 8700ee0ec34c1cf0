/*
 * Provides the shared drawing and positioning logic for the next-edit inlays. Pixel offsets live
 * in fields: curX and curY for the main box and its text, diffCurX and diffCurY for the covering
 * diff box. The update methods compute them from editor line positions, and the paint helpers add
 * them to the inlay's target region, so a subclass must run an update before painting. Widths,
 * line counts and longest-row lookups come from the per-project NextEditComponentManager, which
 * also receives several of the offsets. Both paint helpers dispose the Graphics2D they receive, so
 * callers pass a fresh copy.
 */
package com.huawei.snap.nes.render;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.nes.NextEditComponentManager;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import org.jetbrains.annotations.NotNull;

public class NextEditRender implements EditorCustomElementRenderer {
    final Project project;
    final Editor editor;

    /**
     * Offsets added to the target region for ordinary boxes and text; curY is only assigned in the
     * shortcut branch of paintBottomComponent.
     */
    int curX = 0;
    int curY = 0;
    /**
     * Offsets used only when isDiffCover is true; updateDiffCoordinate sets them.
     */
    int diffCurX = 0;
    int diffCurY = 0;

    public NextEditRender(Editor editor) {
        this.editor = editor;
        this.project = editor.getProject();
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
        // The base renderer takes no horizontal space; subclasses override this.
        return 0;
    }

    @Override
    public void paint(@NotNull Inlay inlay, @NotNull Graphics g, @NotNull Rectangle targetRegion, @NotNull TextAttributes textAttributes) {
        EditorCustomElementRenderer.super.paint(inlay, g, targetRegion, textAttributes);
    }

    /**
     * 绘制文字
     *
     * @param g2d          2D图像
     * @param targetRegion 目标区域
     * @param text         文本
     * @param isShortCut   是否展示快捷键
     * @param isLabelTip   是否展示内嵌tips
     */
    public void paint(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, String text, boolean isShortCut, boolean isLabelTip, boolean isDiffCover) {
        try {

            EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
            FontMetrics metrics = g2d.getFontMetrics();
            String[] lines = text.split("\n");

            // 绘制圆角矩形背景
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The shortcut style wins over the label style, and only when neither flag is set is a
            // multi-row diff box drawn.
            if (isShortCut) {
                drawShortcutRound(g2d, targetRegion, scheme.getColor(EditorColors.GUTTER_BACKGROUND));
            } else if (isLabelTip) {
                drawTipsRound(g2d, targetRegion, scheme.getDefaultBackground());
            } else {
                drawDiffRound(g2d, targetRegion, lines.length, scheme.getDefaultBackground(), isDiffCover);
            }

            g2d.setColor(scheme.getDefaultForeground());
            // Centers the longest line in the region and adds 2 px; a region 200 px wide with a
            // 120 px longest line puts text at x + 2 + 40.
            int textX = targetRegion.x + 2 + (targetRegion.width - getLongestTextWidth(text)) / 2;
            // Places the baseline at the ascent and splits the leftover height evenly above and
            // below the text.
            int textY = targetRegion.y + metrics.getAscent() + (targetRegion.height - metrics.getHeight()) / 2;

            // Adds the same offset the background box used, so the text moves with its box.
            textX += isDiffCover ? diffCurX : curX;
            textY += isDiffCover ? diffCurY : curY;

            for (int i = 0; i < lines.length; i++) {
                drawStringByChar(g2d, lines[i], textX, textY);
                // Each further line is drawn one region height lower, which matches the box height
                // of region height times line count.
                textY += targetRegion.height;
            }

            editor.getComponent().updateUI();
        } finally {
            // Disposal happens even if drawing throws, so the graphics object must not be used
            // after this call.
            g2d.dispose();
        }
    }

    /**
     * 展示底部文字
     *
     * @param g2d          2D图像
     * @param targetRegion 目标区域
     * @param text         文本
     * @param marginLeft   左边距
     * @param isShortcut   是否展示快捷键
     */
    public void paintBottomComponent(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, String text, int marginLeft, boolean isShortcut) {
        try {

            EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
            FontMetrics metrics = g2d.getFontMetrics();
            Rectangle region = getBottomCenterArea(g2d);
            Rectangle visibleLine = editor.getScrollingModel().getVisibleArea();
            // The visible-area top is subtracted from region.y, which is in content coordinates,
            // to give a position measured from the top of the visible area.
            int visibleAreaTopY = visibleLine.y;

            // 绘制圆角矩形背景
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (isShortcut) {
                g2d.setColor(scheme.getColor(EditorColors.GUTTER_BACKGROUND));
                g2d.fillRoundRect(region.x + marginLeft, region.y - visibleAreaTopY, targetRegion.width - 1, targetRegion.height, 8, 8);
                g2d.setColor(JBColor.GRAY);
                g2d.drawRoundRect(region.x + marginLeft, region.y - visibleAreaTopY, targetRegion.width - 1, targetRegion.height, 8, 8);
                // Stores how far this box sits from the inlay's own region, so later paints that
                // add curX and curY land on the same spot; the manager gets the same values.
                curX = region.x - targetRegion.x;
                NextEditComponentManager.getInstance(project).setCurX(curX);

                curY = region.y - visibleAreaTopY - targetRegion.y;
                NextEditComponentManager.getInstance(project).setCurY(curY);
            } else {
                g2d.setColor(scheme.getDefaultBackground());
                // The non-shortcut box is shifted 2 px right, and the text gets the same shift
                // below.
                g2d.fillRoundRect(region.x + marginLeft + 2, region.y - visibleAreaTopY, targetRegion.width - 1, targetRegion.height, 8, 8);
            }

            g2d.setColor(scheme.getDefaultForeground());
            int textX = region.x + marginLeft + (targetRegion.width - getLongestTextWidth(text)) / 2;
            int textY = region.y - visibleAreaTopY + metrics.getAscent() + (targetRegion.height - metrics.getHeight()) / 2;

            if (!isShortcut) {
                textX += 2;
            }

            drawStringByChar(g2d, text, textX, textY);
        } finally {
            g2d.dispose();
        }
        editor.getComponent().updateUI();
    }

    /**
     * Example: a visible area at x 0, y 1000, 800 wide and 600 tall with a 20 px line gives the
     * point (400, 1580).
     */
    public Point getBottomCenterPoint(int lineHeight) {
        Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();

        int centerX = visibleArea.x + visibleArea.width / 2;
        int bottomY = visibleArea.y + visibleArea.height - lineHeight;

        return new Point(centerX, bottomY);
    }

    public Rectangle getBottomCenterArea(@NotNull Graphics2D g2d) {
        FontMetrics metrics = g2d.getFontMetrics();
        int height = metrics.getHeight();
        Point center = getBottomCenterPoint(height);

        // The width covers the shortcut text, an 8 px gap and the jump message; the rectangle is
        // centered on the point in both directions.
        int width = metrics.stringWidth(getShortCut()) + 8 + getLongestTextWidth(I18nBundle.message("next.edit.suggestion.jump"));

        return new Rectangle(center.x - width / 2, center.y - height / 2, width, height);
    }

    /**
     * 绘制含有中文的文字
     */
    private void drawStringByChar(@NotNull Graphics2D g2d, String text, int textX, int textY) {
        // Characters from U+4E00 to U+9FFF are drawn in the content component's font family and
        // all others in the editor's plain font; each advance uses the font just set.
        for (Character letter : text.toCharArray()) {
            if (letter >= '\u4E00' && letter <= '\u9FFF') {
                setChineseFont(g2d);
                g2d.drawString(String.valueOf(letter), textX, textY);
            } else {
                g2d.setFont(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
                g2d.drawString(String.valueOf(letter), textX, textY);
            }
            textX += g2d.getFontMetrics().stringWidth(String.valueOf(letter));
        }
    }

    private void drawDiffRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, int codeRowNum, Color background, boolean isDiffCover) {
        int offsetX = isDiffCover ? diffCurX : curX;
        int offsetY = isDiffCover ? diffCurY : curY;

        g2d.setColor(background);
        // The box height is the region height times the row count, with a green border.
        g2d.fillRoundRect(targetRegion.x + offsetX, targetRegion.y + offsetY, targetRegion.width - 1, targetRegion.height * codeRowNum, 8, 8);
        g2d.setColor(JBColor.GREEN);
        g2d.drawRoundRect(targetRegion.x + offsetX, targetRegion.y + offsetY, targetRegion.width - 1, targetRegion.height * codeRowNum, 8, 8);
    }

    private void drawTipsRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, Color background) {
        g2d.setColor(background);
        g2d.fillRoundRect(targetRegion.x + curX + 2, targetRegion.y, targetRegion.width - 1, targetRegion.height, 8, 8);
    }

    private void drawShortcutRound(@NotNull Graphics2D g2d, @NotNull Rectangle targetRegion, Color background) {
        g2d.setColor(background);
        // The shortcut box is the single-row tips box plus a gray border, both shifted by curX
        // plus 2 px.
        g2d.fillRoundRect(targetRegion.x + curX + 2, targetRegion.y, targetRegion.width - 1, targetRegion.height, 8, 8);
        g2d.setColor(JBColor.GRAY);
        g2d.drawRoundRect(targetRegion.x + curX + 2, targetRegion.y, targetRegion.width - 1, targetRegion.height, 8, 8);
    }

    public int getLongestTextWidth(String text) {
        return NextEditComponentManager.getInstance(project).getLongestTextWidth(editor, text);
    }

    /**
     * 获取有文本内容的最长行号
     *
     * @param startLine 起始行
     * @param endLine 结束行
     * @return 可以获取长度的行号
     */
    public int getLongestTextRowNum(int startLine, int endLine) {
        return NextEditComponentManager.getInstance(project).getLongestTextRowNum(editor, startLine, endLine);
    }

    public String getShortCut() {
        return ShortcutsUtil.getShortCutFormatted("nexteditsuggestion.applyInlays");
    }

    /**
     * Diff展示的建议组件左边坐标
     */
    public void updateCurX(NextEditData nextEditData) {
        int startLine = nextEditData.getStartLine();
        // The end line is inclusive and clamped to the last document line: start 10 with 3 code
        // lines gives 12, but in an 11-line document it gives 10.
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;

        curX = getRenderCurX(nextEditData.getStartLine(), endLine);
        NextEditComponentManager.getInstance(project).setCurX(curX);
    }

    /**
     * Tips展示的建议组件坐标
     */
    public void updateTipCurX(NextEditData nextEditData) {
        Document document = editor.getDocument();

        int startLine = nextEditData.getStartLine();
        int visibleAreaWidth = editor.getScrollingModel().getVisibleArea().width;
        int diffWidth = getLongestTextWidth(nextEditData.getSuggestCode()) + 8;
        int currentX = editor.offsetToXY(document.getLineEndOffset(nextEditData.getStartLine())).x;
        int shortCutWidth = getLongestTextWidth(getShortCut()) + 8;
        int tipsWidth = getLongestTextWidth(I18nBundle.message("next.edit.suggestion.replace")) + 8;

        // Finds the right edge of the longest line among the start line and the four lines after
        // it.
        int preFiveMaxX = editor.offsetToXY(document.getLineEndOffset(getLongestTextRowNum(startLine, startLine + 4))).x;

        // If the suggestion would overflow past that edge, the tip goes right of it by the
        // suggestion width plus 8. Otherwise it is right-aligned: visible 1000, current end 300,
        // shortcut 80 and tips 100 give curX 520.
        if (preFiveMaxX + getRenderWidth(nextEditData) > visibleAreaWidth) {
            curX = preFiveMaxX - currentX + diffWidth;
        } else {
            curX = visibleAreaWidth - currentX - shortCutWidth - tipsWidth;
        }

        NextEditComponentManager.getInstance(project).setCurX(curX);
    }

    /**
     * 最后一行diff展示的坐标
     */
    public void updateDiffCoordinate(NextEditData nextEditData) {
        Document document = editor.getDocument();

        int startLine = nextEditData.getStartLine();
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;

        int visibleAreaWidth = editor.getScrollingModel().getVisibleArea().width;
        Point endLinePoint = editor.offsetToXY(document.getLineEndOffset(endLine));
        int preFiveMaxX = editor.offsetToXY(document.getLineEndOffset(getLongestTextRowNum(startLine, startLine + 4))).x;

        // diffCurX is measured from the end of the last covered line, either up to the
        // first-five-lines edge or right-aligned against the visible width.
        if (preFiveMaxX + getRenderWidth(nextEditData) > visibleAreaWidth) {
            diffCurX = preFiveMaxX - endLinePoint.x;
        } else {
            diffCurX = visibleAreaWidth - endLinePoint.x - getRenderWidth(nextEditData);
        }

        // The offset is usually negative and lifts the box from the last line up to the start
        // line: a start at y 200 and an end at y 240 give -40.
        diffCurY = editor.offsetToXY(document.getLineEndOffset(startLine)).y - endLinePoint.y;
    }

    private int getRenderWidth(NextEditData nextEditData) {
        return NextEditComponentManager.getInstance(project).getRenderWidth(editor, nextEditData);
    }

    private int getCodeLineNum(NextEditData nextEditData) {
        return NextEditComponentManager.getInstance(project).getCodeLineNum(nextEditData);
    }


    /**
     * 获取代码建议的最大 x 坐标值
     *
     * @return 代码建议的最大 x 坐标值
     */
    private int getRenderCurX(int startLine, int endLine) {
        // A single-line span needs no horizontal shift.
        if (startLine == endLine) {
            return 0;
        }

        Document document = editor.getDocument();
        int longestRowNum = getLongestTextRowNum(startLine, endLine);
        int editorCodeMaxX = editor.offsetToXY(document.getLineEndOffset(longestRowNum)).x;
        int startCodeX = editor.offsetToXY(document.getLineEndOffset(startLine)).x;

        // The result is clamped at zero, so the box never moves left of the start line's end.
        return editorCodeMaxX > startCodeX ? editorCodeMaxX - startCodeX : 0;
    }

    private void setChineseFont(@NotNull Graphics2D g2d) {
        Font currentFont = g2d.getFont();
        Font componentFont = editor.getContentComponent().getFont();
        // Only the font family changes; the current style and size are kept.
        Font chineseFont = new Font(componentFont.getFontName(), currentFont.getStyle(), currentFont.getSize());
        g2d.setFont(chineseFont);
    }
}
