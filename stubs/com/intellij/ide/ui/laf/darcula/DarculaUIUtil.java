/* Stand-in for the IntelliJ Platform's DarculaUIUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.ui.laf.darcula;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class DarculaUIUtil {
    /** Sets a client property of a component while the mouse is over it. */
    public static class MouseHoverPropertyTrigger extends MouseAdapter {
        private final JComponent repaintComponent;

        private final String hoverProperty;

        public MouseHoverPropertyTrigger(JComponent repaintComponent, String hoverProperty) {
            this.repaintComponent = repaintComponent;
            this.hoverProperty = hoverProperty;
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            setHover((JComponent) event.getComponent(), Boolean.TRUE);
        }

        @Override
        public void mouseExited(MouseEvent event) {
            setHover((JComponent) event.getComponent(), Boolean.FALSE);
        }

        private void setHover(JComponent component, Boolean value) {
            component.putClientProperty(hoverProperty, value);
            repaintComponent.repaint();
        }
    }
}
