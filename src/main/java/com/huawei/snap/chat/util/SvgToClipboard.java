/*
 * Copies an SVG image to the IDE clipboard; the image arrives as a list of integers holding its
 * UTF-8 bytes. copySvgToClipboard rebuilds the text, optionally adds a background colour, and
 * wraps the result in SvgTransferable. SvgTransferable offers the same string under an
 * image/svg+xml flavor and the plain string flavor.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 把页面传来的 svg 图片（字节列表）复制到剪贴板，同时提供 image/svg+xml 与纯文本两种格式
 */
public final class SvgToClipboard {
    /**
     * The class=java.lang.String parameter lets getTransferData return the same string for this
     * flavor as for plain text.
     */
    private static final DataFlavor SVG_FLAVOR = new DataFlavor("image/svg+xml; class=java.lang.String", "SVG");

    private SvgToClipboard() {
    }

    /**
     * 复制 svg 到剪贴板
     *
     * @param svgData svg 的 UTF-8 字节
     * @param themeColor 主题色（#rrggbb 时作为 svg 背景色）
     */
    public static void copySvgToClipboard(List<Integer> svgData, String themeColor) {
        byte[] bytes = new byte[svgData.size()];
        for (int i = 0; i < bytes.length; i++) {
            // byteValue keeps the low 8 bits, so 200 and -56 both become byte -56.
            bytes[i] = svgData.get(i).byteValue();
        }
        String svg = new String(bytes, StandardCharsets.UTF_8);
        if (StringUtils.startsWith(themeColor, "#")) {
            // Only the first <svg tag gets the style, and \b keeps it from matching a longer tag
            // name; for example, "#1e1e1e" yields <svg style="background-color:#1e1e1e" ...
            svg = svg.replaceFirst("<svg\\b", "<svg style=\"background-color:" + themeColor + "\"");
        }
        CopyPasteManager.getInstance().setContents(new SvgTransferable(svg));
    }

    private static final class SvgTransferable implements Transferable {
        private final String svg;

        private SvgTransferable(String svg) {
            this.svg = svg;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {SVG_FLAVOR, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return SVG_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // Any flavor other than the two listed is refused with an exception.
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return svg;
        }
    }
}
