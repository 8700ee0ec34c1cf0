package com.huawei.snap.chat.inline.diff.inlays;

import java.util.function.IntSupplier;

/**
 * A background with no color and a fixed height of DEFAULT_SPACE_WIDTH unless a height is given.
 */
public class SpacerPresentation extends WithBackgroundPresentation {
    public static final int DEFAULT_SPACE_WIDTH = 10;

    /**
     * SpacerPresentation
     * create space with default width
     */
    public SpacerPresentation() {
        this(() -> DEFAULT_SPACE_WIDTH);
    }

    /**
     * SpacerPresentation
     * create space with variable width
     *
     * @param space IntSupplier
     */
    public SpacerPresentation(IntSupplier space) {
        super(
                null,
                0.5f,
                space,
                DEFAULT_SPACE_WIDTH,
                0);
    }

    /**
     * SpacerPresentation
     * create space with custom width and height
     */
    public SpacerPresentation(int width, int height) {
        // Width is fixed through a constant supplier, and height is used as given.
        super(
                null,
                0.5f,
                () -> width,
                height,
                0);
    }
}
