/* Stand-in for the IntelliJ Platform's AllIcons (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

/** Blank placeholders. */
public final class AllIcons {
    private static Icon blank() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    public static final class General {
        public static final Icon ContextHelp = blank();

        public static final Icon Web = blank();
    }

    public static final class Graph {
        public static final Icon ZoomIn = blank();

        public static final Icon ZoomOut = blank();
    }

    public static final class Actions {
        public static final Icon Refresh = blank();

        public static final Icon EditSource = blank();

        public static final Icon Close = blank();
    }

    public static final class Toolwindows {
        public static final Icon ToolWindowProblems = blank();
    }
}
