/*
 * Part of the host stand-in: the editor's gutter. The line marker providers plugin.xml registers for the open file's
 * language (codeInsight.lineMarkerProvider) are asked about each PSI element of the file; a click on the icon of a line
 * runs its click handler on a small window of the screen, and the popup menu it opens is read: its shown items are
 * printed and the one with the given text is clicked.
 */
package host;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

final class HostGutter {
    private HostGutter() {
    }

    /** "gutter LINE [ITEM]": prints the file's gutter icons ([gutter] line N), clicks the icon of LINE (1-based). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void gutter(Element plugin, Project project, Editor editor, VirtualFile file, String rest) throws Exception {
        String[] args = rest.trim().split("\\s+", 2);
        PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
        List<LineMarkerInfo<?>> markers = new ArrayList<>();
        NodeList nodes = plugin.getElementsByTagName("codeInsight.lineMarkerProvider");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            // Only providers whose language attribute matches the file's language ID are asked,
            // whereas the IDE also asks those registered for its base languages.
            if (!node.getAttribute("language").equalsIgnoreCase(psiFile.getLanguage().getID())) {
                continue;
            }
            var constructor = Class.forName(node.getAttribute("implementationClass")).getDeclaredConstructor();
            constructor.setAccessible(true);
            LineMarkerProvider provider = (LineMarkerProvider) constructor.newInstance();
            ReadAction.run(() -> {
                for (PsiElement element : PsiTreeUtil.collectElements(psiFile, e -> true)) {
                    // collectSlowLineMarkers is never called here, unlike in the IDE's gutter
                    // pass.
                    LineMarkerInfo<?> marker = provider.getLineMarkerInfo(element);
                    if (marker != null) {
                        markers.add(marker);
                    }
                }
            });
        }
        LineMarkerInfo clicked = null;
        for (LineMarkerInfo<?> marker : markers) {
            int line = editor.getDocument().getLineNumber(marker.getRange().getStartOffset()) + 1;
            Host.print("gutter", "line " + line + ": " + marker.getElement().getClass().getSimpleName());
            if (String.valueOf(line).equals(args[0]) && clicked == null) {
                clicked = marker;
            }
        }
        if (clicked == null || clicked.getNavigationHandler() == null) {
            return;
        }
        LineMarkerInfo marker = clicked;
        SwingUtilities.invokeAndWait(() -> {
            JWindow window = new JWindow();
            window.setSize(200, 200);
            window.setVisible(true);
            try {
                ((GutterIconNavigationHandler) marker.getNavigationHandler()).navigate(
                    new MouseEvent(window, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10, 1, false),
                    marker.getElement());
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                if (path.length == 0 || !(path[0] instanceof JPopupMenu)) {
                    Host.print("gutter", "no menu");
                    return;
                }
                JPopupMenu menu = (JPopupMenu) path[0];
                JMenuItem chosen = null;
                for (java.awt.Component component : menu.getComponents()) {
                    if (component instanceof JMenuItem item && item.isVisible()) {
                        Host.print("gutter", "menu item " + item.getText());
                        chosen = args.length > 1 && args[1].equals(item.getText()) ? item : chosen;
                    }
                }
                menu.setVisible(false);
                if (chosen != null) {
                    chosen.doClick(0);
                }
            } finally {
                window.dispose();
            }
        });
    }
}
