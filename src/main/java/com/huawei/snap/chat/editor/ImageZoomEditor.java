/*
 * Shows one image in a scrollable panel that can be zoomed and panned, acting as an IntelliJ file
 * editor. The constructor reads the file bytes once into originalImage, then builds the toolbar
 * and scroll pane. It wires the buttons, Ctrl plus wheel and mouse drag to shared state. Every
 * zoom action changes zoomLevel and then calls updateImage, which redraws a scaled copy from the
 * unchanged original. Dragging only moves the scroll viewport. The editor holds nothing that can
 * be modified, so most FileEditor callbacks do nothing.
 */
package com.huawei.snap.chat.editor;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageZoomEditor extends UserDataHolderBase implements FileEditor {

    private static final Logger log = LoggerFactory.getLogger(ImageZoomEditor.class);

    /**
     * Zoom limits and step are scale factors, where 1.0 is the image's natural size; zoomOut
     * clamps to MIN_ZOOM and zoomIn clamps to MAX_ZOOM.
     */
    private static final double MIN_ZOOM = 0.2;
    private static final double MAX_ZOOM = 2.5;
    private static final double ZOOM_STEP = 0.25;

    private final JPanel mainPanel;
    private final JLabel imageLabel;
    private final VirtualFile file;
    /**
     * Each zoom is scaled from this source image, so repeated zooming does not lose quality; it is
     * null after a failed load or after dispose, and then updateImage shows a message instead.
     */
    private BufferedImage originalImage;
    private double zoomLevel = 1.0;
    private JLabel zoomLevelLabel;

    public ImageZoomEditor(@NotNull Project project, @NotNull VirtualFile file) {
        this.file = file;
        mainPanel = new JPanel(new BorderLayout());

        try {
            // The bytes are read inside a read action; ImageIO.read returns null when no reader
            // recognizes the format, which leads to the same failure text as an exception.
            byte[] content = ReadAction.compute(file::contentsToByteArray);
            originalImage = ImageIO.read(new ByteArrayInputStream(content));
        } catch (Exception e) {
            log.error("ImageZoomEditor: failed to load image from file {}", file.getName(), e);
            originalImage = null;
        }

        // The toolbar is built before the first updateImage call so that zoomLevelLabel already
        // exists when the percentage is first written.
        JComponent toolbar = createToolbar();
        mainPanel.add(toolbar, BorderLayout.NORTH);

        imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);

        JScrollPane scrollPane = new JBScrollPane(imageLabel);
        // 滚轮使用滚动栏的滚动速度
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // 滚轮配合Ctrl键可以放大缩小
        scrollPane.addMouseWheelListener(wheelEvent -> {
            // Only Ctrl plus wheel is handled here, and consuming it stops the pane from also
            // scrolling; a rotation above zero zooms out, and anything else, including zero, zooms
            // in.
            if (wheelEvent.isControlDown()) {
                wheelEvent.consume();
                if (wheelEvent.getWheelRotation() > 0) {
                    zoomOut();
                } else {
                    zoomIn();
                }
            }
        });
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // 附加拖拽功能
        JViewport viewport = scrollPane.getViewport();
        if (viewport != null) {
            attachPanListener(imageLabel, viewport);
        }

        updateImage();
    }

    private JComponent createToolbar() {
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
        toolbar.setOpaque(false);

        // 缩小按钮
        JButton zoomOutBtn = new JButton(AllIcons.Graph.ZoomOut);
        zoomOutBtn.setToolTipText(I18nBundle.message("editor.preview.zoomOut"));
        styleButton(zoomOutBtn);
        zoomOutBtn.addActionListener(e -> zoomOut());

        // 缩放级别标签
        zoomLevelLabel = new JLabel("100%");
        zoomLevelLabel.setHorizontalAlignment(SwingConstants.CENTER);
        zoomLevelLabel.setPreferredSize(new Dimension(48, AllIcons.Graph.ZoomIn.getIconHeight()));

        // 放大按钮
        JButton zoomInBtn = new JButton(AllIcons.Graph.ZoomIn);
        zoomInBtn.setToolTipText(I18nBundle.message("editor.preview.zoomIn"));
        styleButton(zoomInBtn);
        zoomInBtn.addActionListener(e -> zoomIn());

        // 分割条
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        sep.setPreferredSize(new Dimension(2, AllIcons.Graph.ZoomIn.getIconHeight()));

        // 重置按钮
        JButton resetBtn = new JButton(AllIcons.Actions.Refresh);
        resetBtn.setToolTipText(I18nBundle.message("editor.preview.zoomReset"));
        styleButton(resetBtn);
        resetBtn.addActionListener(e -> resetZoom());

        toolbar.add(zoomOutBtn);
        toolbar.add(zoomLevelLabel);
        toolbar.add(zoomInBtn);
        toolbar.add(sep);
        toolbar.add(resetBtn);

        return toolbar;
    }

    private void styleButton(JButton button) {
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
    }

    /**
     * Steps up by ZOOM_STEP, but a step that would cross 100% from below stops at 100%, so the
     * natural size can always be reached. From the minimum, 0.2 goes to 0.45, 0.7 and 0.95; the
     * next step, 1.2, is cut to 1.0, and later steps run from 1.25 up to the 2.5 cap.
     */
    private void zoomIn() {
        double next = zoomLevel + ZOOM_STEP;
        // 从缩小状态放大时，跳到100%
        if (zoomLevel < 1.0 && next > 1.0) {
            next = 1.0;
        }
        zoomLevel = Math.min(next, MAX_ZOOM);
        updateImage();
    }

    /**
     * Steps down with no snapping: 1.0 goes to 0.75, 0.5 and 0.25, and then 0.0 is clamped to 0.2.
     */
    private void zoomOut() {
        zoomLevel = Math.max(zoomLevel - ZOOM_STEP, MIN_ZOOM);
        updateImage();
    }

    private void resetZoom() {
        zoomLevel = 1.0;
        updateImage();
    }

    /**
     * Each call draws the original into a new ARGB image of the zoomed size with bilinear
     * interpolation. The label shows the rounded percentage, so 0.45 displays as 45%.
     */
    private void updateImage() {
        if (zoomLevelLabel != null) {
            int percent = (int) Math.round(zoomLevel * 100);
            zoomLevelLabel.setText(percent + "%");
        }

        if (originalImage == null) {
            imageLabel.setIcon(null);
            imageLabel.setText(I18nBundle.message("editor.preview.image.loadFailed"));
            return;
        }

        // Each side is rounded and then raised to at least 1 pixel, because a BufferedImage needs
        // a positive size: a 2-pixel side at 0.2 gives 0.4, which rounds to 0 and becomes 1.
        int width = Math.max(1, (int) Math.round(originalImage.getWidth() * zoomLevel));
        int height = Math.max(1, (int) Math.round(originalImage.getHeight() * zoomLevel));
        BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = scaledImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(originalImage, 0, 0, width, height, null);
        g2d.dispose();
        imageLabel.setIcon(new ImageIcon(scaledImage));
        imageLabel.setText(null);
    }

    /**
     * 实现视图拖拽功能
     */
    private void attachPanListener(Component view, JViewport viewport) {
        // Returns early if a PanListener is already attached, so repeated calls do not add a
        // second handler that would move the viewport twice per drag.
        for (MouseListener ml : view.getMouseListeners()) {
            if (ml instanceof PanListener) {
                return;
            }
        }
        PanListener panListener = new PanListener(view, viewport);
        view.addMouseListener(panListener);
        view.addMouseMotionListener(panListener);
    }

    /**
     * A press records the pointer position, each drag scrolls the viewport by the pointer's
     * movement, and a release clears the position.
     */
    private static class PanListener extends MouseAdapter {
        private final Component view;
        private final JViewport viewport;
        /**
         * Last pointer position in viewport coordinates; it is null when no button is held, and
         * drag events are then ignored.
         */
        private Point startPoint;

        PanListener(Component view, JViewport viewport) {
            this.view = view;
            this.viewport = viewport;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Positions use viewport coordinates because the view itself moves while scrolling; in
            // view coordinates the pointer would seem to shift with each scroll step.
            startPoint = SwingUtilities.convertPoint(view, e.getPoint(), viewport);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            startPoint = null;
            view.setCursor(Cursor.getDefaultCursor());
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (startPoint == null) {
                return;
            }
            Point currentPoint = SwingUtilities.convertPoint(view, e.getPoint(), viewport);
            int dx = currentPoint.x - startPoint.x;
            int dy = currentPoint.y - startPoint.y;
            Point viewPos = viewport.getViewPosition();
            // The view position moves opposite to the pointer so the image follows the hand: with
            // the view at (50,50), a drag from (100,100) to (110,105) gives (40,45).
            int newX = viewPos.x - dx;
            int newY = viewPos.y - dy;
            Dimension viewSize = viewport.getViewSize();
            Dimension extentSize = viewport.getExtentSize();
            // The upper limit is view size minus visible extent, floored at 0 so an image smaller
            // than the viewport stays at the origin, and the new position is clamped to that
            // range.
            int maxX = Math.max(0, viewSize.width - extentSize.width);
            int maxY = Math.max(0, viewSize.height - extentSize.height);
            newX = Math.max(0, Math.min(newX, maxX));
            newY = Math.max(0, Math.min(newY, maxY));
            viewport.setViewPosition(new Point(newX, newY));
            startPoint = currentPoint;
        }
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return mainPanel;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void setState(@NotNull FileEditorState state) {
    }

    @Override
    public void deselectNotify() {
    }

    @Override
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    @NotNull
    public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
        // Returns a fresh state that never merges with another, since the editor keeps nothing to
        // restore and setState ignores whatever it is given.
        return new FileEditorState() {
            @Override
            public boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel fileEditorStateLevel) {
                return false;
            }
        };
    }

    @Override
    public void selectNotify() {
    }

    @Override
    @NotNull
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public void dispose() {
        // After this, a later updateImage would show the load-failure text.
        imageLabel.setIcon(null);
        originalImage = null;
    }

    @Override
    @NotNull
    public String getName() {
        return "Image Preview";
    }

}
