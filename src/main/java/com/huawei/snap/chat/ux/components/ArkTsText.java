/*
 * Models a plain text component whose font and content alignment are appended to the inherited
 * style chain. Setting the text through setJsonValue also measures its width with CommonUtil. When
 * the text is wider than the frame, the frame gets a maximum-width position type. toCode forces
 * the font's style name before the base class renders the chain.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.InitialType;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.enums.TextContentAlign;
import com.huawei.snap.chat.ux.styles.Align;
import com.huawei.snap.chat.ux.styles.Font;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.util.CommonUtil;
import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 普通文本
 */
public class ArkTsText extends ComponentFactory {
    /**
     * 文本字体样式
     */
    private Font font = new Font();
    /**
     * 文本位置
     */
    private TextContentAlign textAlign = TextContentAlign.START;

    {
        this.setName("Text");
    }

    @Override
    public String toCode() {
        // A Font supplied through setFont keeps whatever name it had, so the name is reset to font
        // before each render.
        font.setName("font");
        return super.toCode();
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        List<PromptInterface> factories = super.getStyleFactories();
        // Alignment and font come after the base styles, so they are emitted last in the call
        // chain.
        factories.add(textAlign);
        factories.add(font);
        return factories;
    }

    /**
     * 设置内容对齐方式
     */
    public void setTextAlign(Align align) {
        // Only the vertical field picks the alignment, compared without case; END or CENTER switch
        // it, while any other value or a null align keeps the current one, START by default.
        if (align == null || align.getVertical() == null) {
            return;
        }
        String vertical = align.getVertical();
        if (TextContentAlign.END.getName().equalsIgnoreCase(vertical)) {
            textAlign = TextContentAlign.END;
        } else if (TextContentAlign.CENTER.getName().equalsIgnoreCase(vertical)) {
            textAlign = TextContentAlign.CENTER;
        }
    }

    @Override
    public void setJsonValue(String jsonValue) {
        if (StringUtils.isEmpty(jsonValue)) {
            getInitialValue().setType(InitialType.UNKNOWN);
            getInitialValue().setValue("");
            return;
        }
        super.setJsonValue(jsonValue);
        //计算该段文本的宽度
        int width = CommonUtil.calculateTextWidth(jsonValue, (int)Math.ceil(font.getSize()),
                font.getName(), font.getFontStyle());
        Frame frame = getFrame();
        // The font size was rounded up first, so 14.2 measures as 15; a width of exactly frame
        // width plus the threshold does not add MAX_WIDTH.
        if (width > frame.getWidth() + ConstantsUtil.PRECISION_THRESHOLD) {
            frame.addPositionType(PositionType.MAX_WIDTH);
        }
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        return font;
    }

    public TextContentAlign getTextAlign() {
        return textAlign;
    }
}
