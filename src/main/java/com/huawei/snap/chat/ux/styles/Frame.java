/*
 * Holds a component's rectangle (x, y, width, height), a bitmask of positioning flags, optional
 * absolute coordinates and a z-index. It turns the flagged parts into chain-style code or into
 * descriptive prompt text. Setters round coordinates and sizes as they store them and remember the
 * first nonzero raw size as the origin size; clipFrame instead writes the fields directly. getCode
 * and getPrompt both gather size, position and constraintSize fragments from the three
 * PromptOrCode methods, which read positionType to decide what to emit, and the base class calls
 * them only when positionType is not plain flow.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 位置信息
 *
 */
public class Frame extends StyleFactory {

    private double x = 0.0;

    private double y = 0.0;

    // 设备计算出来的高度和宽度，出码方式按实际宽度高度出码
    private double height = 0.0;

    private double width = 0.0;

    // 定位类型，按位组合PositionType的值
    private int positionType = PositionType.FLOW.getValue();

    // 原始的width
    private double originWidth = 0.0;

    // 原始的height
    private double originHeight = 0.0;

    /**
     *  绝对定位，则绝对位置会放在这个变量里
     */
    private Double absoluteX;

    /**
     * Set only through setAbsoluteY or setFrame(Frame) and null until then, so the reduce methods
     * need it set first.
     */
    private Double absoluteY;

    // z -index
    private int zIndex = 0;

    public Frame() {
    }

    @Override
    public String toString() {
        return "x:" + x + ",y:" + y + ",w:" + width + ",h:" + height
                + ", " + positionType;
    }

    public void setX(double x) {
        // Coordinates are snapped to whole numbers by Math.round, which rounds half up: 12.5
        // becomes 13.0 and -12.5 becomes -12.0.
        this.x = Math.round(x);
    }

    public void setY(double y) {
        this.y = Math.round(y);
    }

    public void setHeight(double height) {
        // Stores the rounded size, but keeps the raw argument as originHeight the first time a
        // nonzero value arrives: setHeight(10.6) gives height 11.0 and originHeight 10.6, and a
        // later setHeight(20) leaves originHeight at 10.6. A first call with 0 leaves originHeight
        // at 0, so the next call still fills it.
        this.height = sizeRounding(height);
        if (originHeight == 0.0) {
            originHeight = height;
        }
    }

    public void setWidth(double width) {
        // Same first-value capture as setHeight, applied to width and originWidth.
        this.width = sizeRounding(width);
        if (originWidth == 0.0) {
            originWidth = width;
        }
    }

    private double sizeRounding(double size) {
        // Sizes below 2, including negative ones, go to CommonUtil.rounding, and sizes from 2 up
        // to just below Double.MAX_VALUE become whole numbers. Double.MAX_VALUE itself is kept
        // untouched because getWidthString and getHeightString read it as '100%'.
        if (size < 2) {
            // 小于2的尺寸交给CommonUtil处理
            return CommonUtil.rounding(size);
        } else if (size < Double.MAX_VALUE) {
            // 四舍五入取整
            return Math.round(size);
        } else {
            return size;
        }
    }

    /**
     * Any positionType other than exactly the flow value makes the frame available, including flow
     * with an extra flag ORed in by addPositionType.
     */
    @Override
    public boolean isAvailable() {
        // 非自然流布局时才需要出码
        return positionType != PositionType.FLOW.getValue();
    }

    /**
     * Fragments are always ordered size, position, constraintSize and joined with dots into a
     * chain, e.g. width(100.0).height(50.0).position({x:10.0, y:20.0}). Empty fragments are
     * dropped, so no stray dot appears.
     */
    @Override
    public String getCode() {
        List<String> res = new ArrayList<>();
        String maxSize = getMaxSizePromptOrCode(false);
        String position = getPositionPromptOrCode(false);
        String size = getSizePromptOrCode(false);
        if (StringUtils.isNotEmpty(size)) {
            res.add(size);
        }
        if (StringUtils.isNotEmpty(position)) {
            res.add(position);
        }
        if (StringUtils.isNotEmpty(maxSize)) {
            res.add(maxSize);
        }
        return StringUtils.join(res, ".");
    }

    /**
     * Uses the same fragments in the same order as getCode, but in prompt form and joined with
     * commas.
     */
    @Override
    protected String getPrompt() {
        List<String> res = new ArrayList<>();
        String maxSize = getMaxSizePromptOrCode(true);
        String position = getPositionPromptOrCode(true);
        String size = getSizePromptOrCode(true);
        if (StringUtils.isNotEmpty(size)) {
            res.add(size);
        }
        if (StringUtils.isNotEmpty(position)) {
            res.add(position);
        }
        if (StringUtils.isNotEmpty(maxSize)) {
            res.add(maxSize);
        }
        return StringUtils.join(res, ",");
    }

    /**
     * constraintSize
     *
     * @param isGetPrompt 是否获取prompt
     * @return 获取prompt或代码
     */
    public String getMaxSizePromptOrCode(boolean isGetPrompt) {
        Map<String, String> map = new HashMap<>();
        // maxWidth is emitted only when the max-width flag is on, the fixed-width flag is off and
        // width is positive, so a width is never written both as width(...) and as a constraint.
        // maxHeight follows the same rule.
        if (PositionType.isMaxWidthFixed(positionType) && !PositionType.isWidthFixed(positionType) && width > 0) {
            map.put("maxWidth", getWidthString());
        }
        if (PositionType.isMaxHeightFixed(positionType) && !PositionType.isHeightFixed(positionType) && height > 0) {
            map.put("maxHeight", getHeightString());
        }
        if (map.isEmpty()) {
            return "";
        }
        // Turns the map's key=value text into key:value, e.g. {maxWidth=200.0} becomes
        // {maxWidth:200.0}; entry order follows HashMap iteration, not insertion.
        String string = map.toString().replaceAll("=", ":");
        return isGetPrompt ? String.format("组件的constraintSize是:%s,", string) : String.format("constraintSize(%s)", string);
    }

    /**
     * position
     *
     * @param isGetPrompt 是否获取prompt
     * @return 获取prompt或代码
     */
    public String getPositionPromptOrCode(boolean isGetPrompt) {
        Map<String, Double> map = new HashMap<>();
        // Only the axes whose left or top flag is set are included; with neither flag the method
        // returns an empty string and the callers drop the fragment.
        if (PositionType.isLeftFixed(positionType)) {
            map.put("x", x);
        }
        if (PositionType.isTopFixed(positionType)) {
            map.put("y", y);
        }
        if (map.isEmpty()) {
            return "";
        }
        String string = map.toString().replaceAll("=", ":");
        return isGetPrompt ? String.format("组件的position是:%s,", string) : String.format("position(%s)", string);
    }

    /**
     * 获取当前对象的size文字
     *
     * @param isGetPrompt 是否获取prompt
     * @return 获取prompt或代码
     */
    public String getSizePromptOrCode(boolean isGetPrompt) {
        // 表示包含宽
        boolean hasWidth = false;
        StringBuilder sizePrompt = new StringBuilder();
        StringBuilder sizeCode = new StringBuilder();
        // Width and height are each written only when positive and flagged as fixed. With both,
        // the code is width(100.0).height(50.0) and the prompt is 宽度是100.0,高度是50.0, and hasWidth
        // decides whether the separator is needed.
        if (width > 0 && PositionType.isWidthFixed(positionType)) {
            // 有宽且需要固定宽
            sizePrompt.append("宽度是").append(getWidthString());
            sizeCode.append("width(").append(getWidthString()).append(")");
            hasWidth = true;
        }
        if (height > 0 && PositionType.isHeightFixed(positionType)) {
            // 有高且需要固定高
            if (hasWidth) {
                sizePrompt.append(",");
                sizeCode.append(".");
            }
            sizePrompt.append("高度是").append(getHeightString());
            sizeCode.append("height(").append(getHeightString()).append(")");
        }
        return isGetPrompt ? sizePrompt.toString() : sizeCode.toString();
    }

    /**
     * 复制frame的位置和大小
     *
     * @return Frame
     */
    public Frame copyFrame() {
        // Copies only the rounded geometry; positionType, the absolute coordinates and zIndex keep
        // their defaults, and the copy's origin sizes become the copied rounded sizes when those
        // are nonzero.
        Frame frame = new Frame();
        frame.setFrame(x, y, width, height);
        return frame;
    }

    /**
     * 设置或初始化frame
     *
     * @param x      x
     * @param y      y
     * @param width  width
     * @param height height
     */
    public void setFrame(double x, double y, double width, double height) {
        this.setHeight(height);
        this.setWidth(width);
        this.setX(x);
        this.setY(y);
    }

    public double getCenterX() {
        // The center uses the stored rounded values, so width 11 at x 4 gives 9.5.
        return this.getWidth() / 2 + this.getX();
    }

    public double getCenterY() {
        return this.getHeight() / 2 + this.getY();
    }

    public double getMaxX() {
        return this.getWidth() + this.getX();
    }

    public void setMaxX(double num) {
        // Width becomes the distance from the current x, rounded through setWidth, so x must
        // already be set: with x 10, setMaxX(35.4) gives width 25.0.
        this.setWidth(num - this.x);
    }

    public double getMaxY() {
        return this.getHeight() + this.getY();
    }

    public void setMaxY(double num) {
        // Works like setMaxX along the vertical axis and relies on y being set first.
        this.setHeight(num - this.y);
    }

    /**
     * 判断两个对象是否有交集
     *
     * @param frame 与frame最大值与最小值关系做对比
     * @return 是否有交集
     */
    public boolean isOverlap(Frame frame) {
        // Compares the span of the combined bounding box with the sum of both sizes on each axis,
        // and reports overlap only if both spans are strictly smaller. Frames at x 0 and x 10 with
        // width 10 each span 20, which equals the sum, so touching edges do not count as overlap.
        double startX = Math.min(this.getX(), frame.getX());
        double endX = Math.max(this.getMaxX(), frame.getMaxX());
        double startY = Math.min(this.getY(), frame.getY());
        double endY = Math.max(this.getMaxY(), frame.getMaxY());

        double offsetW = endX - startX;
        double offsetH = endY - startY;
        return offsetH < this.height + frame.height && offsetW < this.width + frame.width;
    }

    /**
     * 设置或初始化frame
     *
     * @param frame frame
     */
    public void setFrame(Frame frame) {
        // Unlike copyFrame, this also takes the absolute coordinates and zIndex. positionType is
        // left as it was, and the origin sizes change only if they were still zero.
        setFrame(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
        this.setAbsoluteX(frame.getAbsoluteX());
        this.setAbsoluteY(frame.getAbsoluteY());
        this.setZIndex(frame.getZIndex());
    }

    /**
     * 裁剪其他frame范围
     *
     * @param frame 需要裁剪的frame
     */
    public void clipFrame(Frame frame) {
        // 裁剪导致的宽高变化需要减掉
        double oldX = getX();
        double oldY = getY();
        // Moves the top-left corner inward to the later of the two origins and shrinks the size by
        // the distance moved, so the right and bottom edges stay put. For example, x 10 width 100
        // clipped by a frame at x 30 becomes x 30 width 80, still ending at 110. Fields are
        // written directly, skipping rounding and origin tracking, and zIndex is taken from the
        // other frame.
        x = Math.max(getX(), frame.getX());
        y = Math.max(getY(), frame.getY());
        width = width - (x - oldX);
        height = height - (y - oldY);
        zIndex = frame.zIndex;
    }

    /**
     * 获取宽度字符串
     *
     * @return 宽度字符串
     */
    private String getWidthString() {
        // Double.MAX_VALUE marks a full-size width and is written as the quoted string '100%';
        // other widths use Double's text form, such as 100.0.
        return width == Double.MAX_VALUE ? "'100%'" : String.valueOf(width);
    }

    /**
     * 获取高度字符串
     *
     * @return 高度字符串
     */
    private String getHeightString() {
        return height == Double.MAX_VALUE ? "'100%'" : String.valueOf(height);
    }

    /**
     * 新增布局信息
     *
     * @param positionType positionType
     */
    public void addPositionType(PositionType positionType) {
        // Adds a flag bit without clearing any already set, so calling it twice with the same type
        // has no further effect.
        this.setPositionType(this.positionType | positionType.getValue());
    }

    /**
     * 减少Y和AbsoluteY
     */
    public void reduceYAndAbsoluteY(double distance) {
        // absoluteY is unboxed here, so it must have been set to a non-null value first; y is
        // shifted by the same distance and re-rounded by setY.
        this.setAbsoluteY(this.getAbsoluteY() - distance);
        this.setY(this.getY() - distance);
    }

    /**
     * 减少X和AbsoluteX
     */
    public void reduceXAndAbsoluteX(double distance) {
        // Same as reduceYAndAbsoluteY on the horizontal axis, so absoluteX must be non-null.
        this.setAbsoluteX(this.getAbsoluteX() - distance);
        this.setX(this.getX() - distance);
    }

    public void setPositionType(int positionType) {
        this.positionType = positionType;
    }

    public void setOriginWidth(double originWidth) {
        this.originWidth = originWidth;
    }

    public void setOriginHeight(double originHeight) {
        this.originHeight = originHeight;
    }

    public void setAbsoluteX(Double absoluteX) {
        this.absoluteX = absoluteX;
    }

    public void setAbsoluteY(Double absoluteY) {
        this.absoluteY = absoluteY;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public int getPositionType() {
        return positionType;
    }

    public double getOriginWidth() {
        return originWidth;
    }

    public double getOriginHeight() {
        return originHeight;
    }

    public Double getAbsoluteX() {
        return absoluteX;
    }

    public Double getAbsoluteY() {
        return absoluteY;
    }

    public int getZIndex() {
        return zIndex;
    }
}
