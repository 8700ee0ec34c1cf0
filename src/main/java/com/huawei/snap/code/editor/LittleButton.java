package com.huawei.snap.code.editor;

import com.intellij.util.ui.JBUI;

import java.awt.Insets;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

/**
 * Button drawn in the small JBUI font with zero insets, so it takes only the space its label
 * needs.
 */
public class LittleButton extends JButton {
    private static final long serialVersionUID = -6522628666738080324L;

    /**
     * Creates a button with the given label. Font is set to be JBUI.Fonts.smallFont() here
     *
     * @param label the button text
     */
    public LittleButton(final @NotNull String label) {
        super(label);
        this.setFont(JBUI.Fonts.smallFont());
    }

    /**
     * Ignores the passed Insets object and always returns the empty insets from getInsets().
     */
    @Override
    public Insets getInsets(final Insets insets) {
        return getInsets();
    }

    @Override
    public Insets getInsets() {
        // zero padding.
        return JBUI.emptyInsets();
    }
}
