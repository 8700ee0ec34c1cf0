/* Stand-in for the IDE's tool window anchor (the side a tool window sits on). */
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
    public static final ToolWindowAnchor TOP = new ToolWindowAnchor("top");

    public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");

    public static final ToolWindowAnchor BOTTOM = new ToolWindowAnchor("bottom");

    public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

    private final String text;

    private ToolWindowAnchor(String text) {
        this.text = text;
    }

    public static ToolWindowAnchor fromText(String text) {
        for (ToolWindowAnchor anchor : new ToolWindowAnchor[] {TOP, LEFT, BOTTOM, RIGHT}) {
            if (anchor.text.equalsIgnoreCase(text)) {
                return anchor;
            }
        }
        // Text that matches no anchor, null included, gives RIGHT in this stub, where the
        // platform's fromText throws.
        return RIGHT;
    }

    @Override
    public String toString() {
        return text;
    }
}
