/* Stand-in for the IDE's status bar widget and its presentations. */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

public interface StatusBarWidget extends Disposable {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {
    }

    @Override
    default void dispose() {
    }

    interface WidgetPresentation {
        String getTooltipText();

        default Consumer<MouseEvent> getClickConsumer() {
            return null;
        }
    }

    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }

    interface TextPresentation extends WidgetPresentation {
        String getText();

        float getAlignment();
    }
}
