package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.pixsomodel.PixsoStyle;
import com.huawei.snap.chat.ux.styles.Color;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * merge component which only has one child.
 *
 */
public class MergeSingleHandler extends AbstractPreProcessHandler {
    /**
     * Children are processed bottom-up, so a chain of single-child components collapses into one
     * component carrying the innermost child's id, type and children.
     */
    @Override
    protected void preProcess(PixsoComponent pixsoComponent) {
        if (CollectionUtils.isEmpty(pixsoComponent.getChildren())) {
            return;
        }

        // Recursion runs before the size check, so children of multi-child components are still
        // merged even though this component itself is not.
        pixsoComponent.getChildren().stream().filter(Objects::nonNull).forEach(this::preProcess);

        if (pixsoComponent.getChildren().size() > 1) {
            return;
        }

        // Exactly one child remains here; if it is null, mergeComponent returns without changing
        // anything.
        PixsoComponent childComponent = pixsoComponent.getChildren().get(0);

        mergeComponent(pixsoComponent, childComponent);
    }

    /**
     * merge child component into parent component.
     * the id, name, properties, value, type and padding will be taken over,
     * and the child's children will be adopted.
     * */
    private void mergeComponent(PixsoComponent parentComponent, PixsoComponent childComponent) {
        if (parentComponent == null || childComponent == null) {
            return;
        }

        // The parent takes the child's identity, so the merged node is treated as the child
        // everywhere downstream.
        parentComponent.setId(childComponent.getId());
        parentComponent.setName(childComponent.getName());
        parentComponent.setProperties(childComponent.getProperties());
        parentComponent.setValue(childComponent.getValue());
        parentComponent.setType(childComponent.getType());

        // the parent's border and radius are kept, the child's are only used when the parent has none
        if (parentComponent.getStyle().getBorder() == null) {
            parentComponent.getStyle().setBorder(childComponent.getStyle().getBorder());
        }
        if (parentComponent.getStyle().getRadius() == null) {
            parentComponent.getStyle().setRadius(childComponent.getStyle().getRadius());
        }
        // Padding is computed before the child's children are adopted, while both styles are still
        // intact.
        parentComponent.getStyle().setPadding(getPadding(parentComponent, childComponent));

        parentComponent.setChildren(childComponent.getChildren());

        // Backgrounds are blended only when the child fully covers the parent; otherwise the
        // parent keeps its own background.
        if (PixsoComponent.isSizeEqual(parentComponent, childComponent) && contain(parentComponent, childComponent)) {
            Color blendingColor = blendingColors(parentComponent.getStyle().getBackground(),
                    childComponent.getStyle().getBackground());

            parentComponent.getStyle().setBackground(blendingColor);
        }
    }

    /** blend multi-color, starting from the last color
     *  and skipping the null ones.
     * */
    private Color blendingColors(Color... colors) {
        Color baseColor = null;

        // Null colours are skipped, so a child without background keeps the parent's background.
        for (int i = colors.length - 1; i >= 0; --i) {
            if (colors[i] == null) {
                continue;
            }
            if (baseColor == null) {
                // The first colour is used as the accumulator and is mutated in place, so the last
                // argument's Color object is changed by the blend.
                baseColor = colors[i];
                continue;
            }

            int baseColorAlpha = baseColor.getAlpha();
            int newColorAlpha = colors[i].getAlpha();
            // Combined alpha scaled by 255, e.g. base 128 and new 128 give 65025 - 127*127 =
            // 48896, so the stored alpha is 48896 / 255 = 191.
            int alpha = 255 * 255 - ((255 - baseColorAlpha) * (255 - newColorAlpha));
            if (alpha == 0) {
                continue;
            }

            // Channels use integer division, so results round down; alpha is never 0 unless both
            // alphas are 0, in which case the fully transparent base colour is kept.
            baseColor.setRed((baseColor.getRed() * baseColorAlpha * 255 + colors[i].getRed() * newColorAlpha * (255 - baseColorAlpha)) / alpha);
            baseColor.setGreen((baseColor.getGreen() * baseColorAlpha * 255 + colors[i].getGreen() * newColorAlpha * (255 - baseColorAlpha)) / alpha);
            baseColor.setBlue((baseColor.getBlue() * baseColorAlpha * 255 + colors[i].getBlue() * newColorAlpha * (255 - baseColorAlpha)) / alpha);
            baseColor.setAlpha(alpha / 255);
        }

        return baseColor;
    }

    /** according to the given parameters,
     *  calculate the padding of child component.
     *  Padding values not greater than 2 will be overwritten to 0.
     *  if parent is equal to child used child padding.
     * */
    private LayoutDistance getPadding(PixsoComponent parentComponent, PixsoComponent childComponent) {
        if (parentComponent == null || childComponent == null) {
            return null;
        }

        PixsoStyle childStyle = childComponent.getStyle();

        // Same size and containment means the child's own padding is kept unchanged and no offset
        // is added.
        if (contain(parentComponent, childComponent) && PixsoComponent.isSizeEqual(parentComponent, childComponent)) {
            return childStyle.getPadding();
        }

        // Offsets of at most 2 on any side are treated as noise and dropped before the child's
        // padding is added.
        LayoutDistance padding = getOriginPadding(parentComponent, childComponent);

        double left = padding.getLeft();
        double right = padding.getRight();
        double top = padding.getTop();
        double bottom = padding.getBottom();

        padding.setLeft(Double.compare(left, ConstantsUtil.PRECISION_THRESHOLD) > 0 ? left : 0);
        padding.setRight(Double.compare(right, ConstantsUtil.PRECISION_THRESHOLD) > 0 ? right : 0);
        padding.setTop(Double.compare(top, ConstantsUtil.PRECISION_THRESHOLD) > 0 ? top : 0);
        padding.setBottom(Double.compare(bottom, ConstantsUtil.PRECISION_THRESHOLD) > 0 ? bottom : 0);

        // Offsets add to the child's padding, e.g. left offset 10 plus child left padding 4 gives
        // 14; offset 1.5 plus 4 gives 4.
        if (childStyle.getPadding() != null) {
            LayoutDistance childPadding = childStyle.getPadding();
            padding.setLeft(padding.getLeft() + childPadding.getLeft());
            padding.setRight(padding.getRight() + childPadding.getRight());
            padding.setTop(padding.getTop() + childPadding.getTop());
            padding.setBottom(padding.getBottom() + childPadding.getBottom());
        }

        return padding;
    }
}
