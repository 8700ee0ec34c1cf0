package com.huawei.snap.chat.ui;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 编辑器中popup ui 管理：支持位置计算，关闭
 */
public class PopupUiManager {
    // 组件和鼠标选中文本起始左下角的间距
    private static final int GAP = 10;
    /**
     * Only stored and read through the accessors; the shown code never uses it for placement.
     */
    private boolean fromFormatSelection;
    /**
     * Holds at most one popup after each show, since every show closes the old ones first.
     */
    private final List<JBPopup> cachedJbPopupList = new LinkedList<>();

    public static PopupUiManager getInstance() {
        return ApplicationManager.getApplication().getService(PopupUiManager.class);
    }

    /**
     * 判断是否支持popup ui
     *
     * @return 如果是mac且为DevEco版本，则不支持
     */
    public static boolean isPopupUiSupported() {
        // Only the pairing of Mac with the DevEco build is unsupported; every other mix returns
        // true.
        return !PlatformUtils.isMac() || !PluginInfoUtils.isDevEcoVersion();
    }

    /**
     * 显示编辑器上下文操作
     *
     * @param editor     编辑器
     * @param textDetail 上下文文本信息
     */
    public void show(@NotNull Editor editor, TextDetail textDetail) {
        // 获取主面板组件
        EditorPopupUi editorPopupUi = new EditorPopupUi(editor);
        // 创建主面板的popup
        JBPopup jbPopup = JBPopupFactory.getInstance().createComponentPopupBuilder(editorPopupUi.getRootPanel(), null)
                // 设置Popup ui 所属的IDEA project
                .setProject(editor.getProject())
                // 弹窗为无模态框
                .setModalContext(false)
                // 点击弹窗外区域，关闭弹窗
                .setCancelOnClickOutside(true)
                // 展示时不请求焦点
                .setRequestFocus(false)
                // 可调整大小
                .setResizable(true)
                // 可移动位置
                .setMovable(true)
                // 是否定位在屏幕内部
                .setLocateWithinScreenBounds(false)
                .createPopup();
        // The line height is passed as the popup height, so a place only fits if one editor line
        // is free below the point.
        calcPositionAndShow(editor, jbPopup, textDetail, editorPopupUi.getWidth(), editor.getLineHeight());
        // 注册父disposable，方便管理其资源和子disposable
        Disposer.register(jbPopup, editorPopupUi);
    }

    /**
     * 计算展示位置并展示
     * <p>
     * 通过遍历选中文本附近的行和区域修正的方式来确定展示的绝对定位
     *
     * @param editor     编辑器
     * @param balloon    展示组件
     * @param textDetail 选中文本的上下文
     * @param width      组件宽度
     * @param height     组件高度
     */
    private void calcPositionAndShow(@NotNull Editor editor, JBPopup balloon, TextDetail textDetail,
                                     double width, double height) {
        // 清理缓存
        for (JBPopup cachedJbPopup : cachedJbPopupList) {
            cachedJbPopup.cancel();
            Disposer.dispose(cachedJbPopup);
        }
        // Clearing after disposal stops the same popups being cancelled again on the next show.
        cachedJbPopupList.clear();
        cachedJbPopupList.add(balloon);
        // 计算可展示区域的边界
        Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
        // Only the left half of the visible area counts, so the popup must end before the middle
        // of the editor.
        double maxPointX = visibleArea.getX() + visibleArea.getWidth() / 2D;
        double maxPointY = visibleArea.getY() + visibleArea.getHeight();
        // The vertical scroll offset is the top of the visible area, so points scrolled above view
        // are turned down.
        double minPointY = editor.getScrollingModel().getVerticalScrollOffset();
        // 获取选中文本开始和结束位置
        TextPosition position = textDetail.getPosition();
        // 计算从cursor的位置到选中文本的左下角，寻找第一个可以展示的位置
        Document document = editor.getDocument();
        int startLine = position.getStartLine();
        int endLine = position.getEndLine();
        int maxLineNumber = document.getLineCount();
        LogicalPosition logicalPosition = editor.getCaretModel().getLogicalPosition();
        int cursorLine = logicalPosition.line;
        int cursorColumn = logicalPosition.column;
        // The search starts on the side where the caret is, then tries the other side, and only
        // then the lines inside the selection.
        if (cursorLine == startLine) {
            // 从选中文本开头进行迭代
            if (checkBeforeStartLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    startLine) || checkAfterEndLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY,
                    cursorColumn, endLine, maxLineNumber) || checkInSelectionFromStart(editor, balloon, width, height,
                    maxPointX, minPointY, maxPointY, cursorColumn, startLine, endLine)) {
                return;
            }
        } else if (cursorLine == endLine) {
            // 从选中文本结尾开始检查
            if (checkAfterEndLine(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    endLine, maxLineNumber) || checkBeforeStartLine(editor, balloon, width, height, maxPointX, minPointY,
                    maxPointY, cursorColumn, startLine) || checkInSelectionFromEnd(editor, balloon, width, height,
                    maxPointX, minPointY, maxPointY, cursorColumn, startLine, endLine)) {
                return;
            }
        }
        // 找不到可以展示的位置：编辑器可见时展示在最佳位置，否则展示在焦点中央
        if (editor.getComponent().isShowing()) {
            balloon.showInBestPositionFor(editor);
        } else {
            balloon.showInFocusCenter();
        }
    }

    /**
     * 从选中开始为止开始遍历检查是否可以展示
     *
     * @param editor       编辑器
     * @param balloon      popup组件
     * @param width        组件宽度
     * @param height       组件高度
     * @param maxPointX    组件展示最右的位置
     * @param minPointY    组件展示最小的位置
     * @param maxPointY    组件展示最大的位置
     * @param cursorColumn 当前cursor的字符位置
     * @param startLine    选中文本开始行
     * @param endLine      选中文本结束行
     * @return 是否找到可行的位置并且展示完毕
     */
    private boolean checkInSelectionFromStart(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                              double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                              int startLine, int endLine) {
        for (int line = startLine; line <= endLine; line++) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从选中结束为止依次遍历检查是否可以展示
     *
     * @param editor       编辑器
     * @param balloon      popup组件
     * @param width        组件宽度
     * @param height       组件高度
     * @param maxPointX    组件展示最右的位置
     * @param minPointY    组件展示最小的位置
     * @param maxPointY    组件展示最大的位置
     * @param cursorColumn 当前cursor的字符位置
     * @param startLine    选中开始行
     * @param endLine      选中结束行
     * @return 是否找到可行的位置并且展示完毕
     */
    private boolean checkInSelectionFromEnd(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                            double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                            int startLine, int endLine) {
        for (int line = endLine; line >= startLine; line--) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 开始行之前依次遍历检查是否可以展示
     *
     * @param editor       编辑器
     * @param balloon      popup组件
     * @param width        组件宽度
     * @param height       组件高度
     * @param maxPointX    组件展示最右的位置
     * @param minPointY    组件展示最小的位置
     * @param maxPointY    组件展示最大的位置
     * @param cursorColumn 当前cursor的字符位置
     * @param startLine    选中开始行
     * @return 是否找到可行位置并展示
     */
    private boolean checkBeforeStartLine(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                         double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                         int startLine) {
        int line = startLine - 1;
        // 仅检查选中文本前的3行
        while (line >= (startLine - 3) && line >= 0) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    line)) {
                return true;
            }
            line--;
        }
        return false;
    }

    /**
     * 结束行之后依次检查是否可以展示
     *
     * @param editor        编辑器
     * @param balloon       popup组件
     * @param width         组件宽度
     * @param height        组件高度
     * @param maxPointX     组件展示最右的位置
     * @param minPointY     组件展示最小的位置
     * @param maxPointY     组件展示最大的位置
     * @param cursorColumn  当前cursor的字符位置
     * @param endLine       选中文本结束行
     * @param maxLineNumber 文档总行数
     * @return 是否找到可能的位置展示完毕
     */
    private boolean checkAfterEndLine(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                      double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                      int endLine, int maxLineNumber) {
        int line = endLine + 1;
        // 仅检查选中文本后的3行
        while (line <= (endLine + 3) && line <= maxLineNumber) {
            if (checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, cursorColumn,
                    line)) {
                return true;
            }
            line++;
        }
        return false;
    }

    /**
     * 判断是否可以显示并展示
     *
     * @param editor       编辑器
     * @param balloon      popup组件
     * @param width        组件宽度
     * @param height       组件高度
     * @param maxPointX    组件展示最右的位置
     * @param minPointY    组件展示最小的位置
     * @param maxPointY    组件展示最大的位置
     * @param cursorColumn 当前cursor的字符位置
     * @param line         当前遍历的代码行
     * @return true 可以展示并展示完毕
     */
    private boolean checkPositionAndShow(@NotNull Editor editor, JBPopup balloon, double width, double height,
                                         double maxPointX, double minPointY, double maxPointY, int cursorColumn,
                                         int line) {
        Pair<Point, Point> points = getLineEndPoint(editor, cursorColumn, line);
        // 先检查cursor列对应的位置，再检查行结束位置
        return checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY, points.getFirst())
                || checkPositionAndShow(editor, balloon, width, height, maxPointX, minPointY, maxPointY,
                points.getSecond());
    }

    /**
     * 判断当前位置是否可以显示
     *
     * @param editor    编辑器
     * @param balloon   popup组件
     * @param width     组件宽度
     * @param height    组件高度
     * @param maxPointX 组件展示最右的位置
     * @param minPointY 组件展示最小的位置
     * @param maxPointY 组件展示最大的位置
     * @param point     待检查的位置
     * @return true 可以展示并展示完毕
     */
    private boolean checkPositionAndShow(@NotNull Editor editor, JBPopup balloon, double width,
                                         double height, double maxPointX, double minPointY, double maxPointY,
                                         @Nullable Point point) {
        if (point == null) {
            return false;
        }
        // 留出与起始点的间距
        int pointX = (int) point.getX() + GAP;
        int pointY = (int) point.getY();
        // The GAP shift is included in the right-edge test, so the popup plus 10 px must fit
        // before the middle of the view.
        if (pointX + width > maxPointX || pointY < minPointY || pointY + height > maxPointY) {
            return false;
        }
        // +10是与右下选中文本区域的间距
        balloon.show(new RelativePoint(editor.getContentComponent(),
                new Point((int) point.getX() + GAP, point.y)));
        return true;
    }

    /**
     * 获取某行的cursor点和文本结束点的绝对坐标，并做越界检查
     *
     * @param editor       编辑器
     * @param cursorColumn cursor当前所在某行的字符位置
     * @param line         某行
     * @return cursor点和文本结束点坐标
     */
    @NotNull
    private Pair<Point, Point> getLineEndPoint(Editor editor, int cursorColumn, int line) {
        if (editor == null) {
            return Pair.empty();
        }
        Document document = editor.getDocument();
        // 行号检查
        if (line < 0 || line >= document.getLineCount()) {
            return Pair.empty();
        }
        // 行结束位置
        LogicalPosition endPos = editor.offsetToLogicalPosition(document.getLineEndOffset(line));
        // 转换为在编辑器中的绝对xy坐标
        Point endPoint = editor.logicalPositionToXY(endPos);
        int linStartOffset = document.getLineStartOffset(line);
        int lineEndOffset = document.getLineEndOffset(line);
        // Only the length and whether the line is blank are used, to decide if the caret's column
        // lies past the text.
        String text = new TextRange(linStartOffset, lineEndOffset).substring(document.getText());
        final Point cursorPoint;
        // 当前行为空白，或其字符长度不超过cursor的字符位置时，才计算cursor位置的坐标，否则不允许展示
        if (StringUtils.isBlank(text) || cursorColumn >= (lineEndOffset - linStartOffset)) {
            // cursor当前所在line的start开始偏移column个字符位置的绝对坐标
            LogicalPosition startPosition = editor.offsetToLogicalPosition(document.getLineStartOffset(line));
            // The column can be past the line's end; the logical position then points into empty
            // space after the text.
            LogicalPosition cursorPos = new LogicalPosition(startPosition.line,
                    startPosition.column + cursorColumn);
            cursorPoint = editor.logicalPositionToXY(cursorPos);
        } else {
            cursorPoint = null;
        }
        // 返回的cursor Point有可能为空，不建议展示的情况
        return Pair.create(cursorPoint, endPoint);
    }

    /**
     * close UI
     */
    public void closeEditorPopupUi() {
        // Unlike the show path, the list is not cleared, so later calls run on popups already
        // disposed.
        for (JBPopup cachedJbPopup : cachedJbPopupList) {
            cachedJbPopup.cancel();
            Disposer.dispose(cachedJbPopup);
        }
    }

    public void setFromFormatSelection(boolean fromFormatSelection) {
        this.fromFormatSelection = fromFormatSelection;
    }

    public boolean isFromFormatSelection() {
        return fromFormatSelection;
    }
}
