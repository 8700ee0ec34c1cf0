package com.huawei.snap.chat.ux.util;

import com.huawei.snap.chat.util.AICodeConfig;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonUtil {
    /**
     * Rounds to one decimal place, with halves going up, e.g. 2.45 becomes 2.5 and -2.45 becomes
     * -2.4; the 1.0 factor forces floating-point division of the rounded long.
     */
    public static double rounding(double value) {
        return 1.0 * Math.round(value * 10) / 10;
    }

    /**
     * False for null, empty or single-element collections, so callers can skip sorting or grouping
     * when there is nothing to order.
     */
    public static boolean isSizeGreaterThanOne(Collection<?> coll) {
        return (CollectionUtils.isNotEmpty(coll) && coll.size() > 1);
    }

    /**
     * 得到集合中的最后一个元素
     *
     * @param list 集合
     * @param <T>  对象类型
     * @return 最后一个元素
     */
    public static <T> T getLastObject(List<T> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    /**
     * code 插入源码中{}中
     *
     * @param sb   源码
     * @param code 待插入源码
     */
    public static void codeInsertCode(StringBuilder sb, String code) {
        if (sb == null || StringUtils.isEmpty(code)) {
            return;
        }
        // Only the first "{}" is filled; later placeholders stay as they are, and a builder
        // without one is left unchanged.
        int insLocation = sb.indexOf("{}");
        if (insLocation < 0) {
            return;
        }
        // The two replaced characters are the braces themselves, so the code ends up on its own
        // lines between them.
        sb.replace(insLocation, insLocation + 2, "{" + System.lineSeparator() + code + System.lineSeparator() + "}");
    }

    /**
     * 元素字号字体计算文本宽度
     *
     * @param value 文本
     * @param fontSize 尺寸
     * @param fontFamily 字体
     * @param fontWeight 字重
     * @return 返回 value 的宽度值
     */
    public static int calculateTextWidth(String value, int fontSize, String fontFamily, int fontWeight) {
        // 创建一个临时的 BufferedImage 对象以获取 Graphics 上下文
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A 1x1 image is enough because only its graphics context is needed to obtain font
        // metrics; nothing is drawn.
        Graphics g = img.getGraphics();
        // 设置字体和字号
        Font font = new Font(fontFamily, fontWeight, fontSize);
        // fontWeight is passed as the Font style argument, so it must be a style constant such as
        // Font.PLAIN or Font.BOLD rather than a CSS-like weight.
        g.setFont(font);
        // 使用 FontMetrics 对象来计算字符串宽度
        FontMetrics fontMetrics = g.getFontMetrics();
        // 返回 value 的宽度值
        return fontMetrics.stringWidth(value);
    }

    /**
     * 是否是生产环境
     * @return boolean
     */
    public static boolean isProd() {
        // Compares with "prod" on the constant side so a missing "environment" setting yields
        // false instead of throwing.
        return "prod".equals(AICodeConfig.get("environment"));
    }
}
