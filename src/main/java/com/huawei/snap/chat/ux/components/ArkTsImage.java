/*
 * Image component that always sizes itself from its frame, writes its source as an app media
 * resource reference and leaves background out of its styles.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.enums.InitialType;
import com.huawei.snap.chat.ux.enums.PositionType;
import com.huawei.snap.chat.ux.styles.Frame;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ArkTsImage extends ComponentFactory {
    public ArkTsImage() {
        super();
        this.setName("Image");
        // SIZE is set from construction, so a default frame already carries an explicit size.
        this.getFrame().setPositionType(PositionType.SIZE.getValue());
    }

    /**
     * 设置jsonvalue赋值
     */
    @Override
    public void setJsonValue(String jsonValue) {
        // Null or empty clears the value to UNKNOWN. Otherwise the name is wrapped, e.g. "icon"
        // becomes $r('app.media.icon').
        if (StringUtils.isEmpty(jsonValue)) {
            this.getInitialValue().setType(InitialType.UNKNOWN);
            this.getInitialValue().setValue("");
        } else {
            this.getInitialValue().setType(InitialType.JSON_VALUE);
            this.getInitialValue().setValue("$r('app.media." + jsonValue + "')");
        }
    }

    @Override
    public void setStyleByNameValue(String styleName, Object value) {
        // A frame assigned later also gets SIZE, so replacing the frame keeps the explicit size.
        if ("frame".equals(styleName) && value instanceof Frame frame) {
            frame.addPositionType(PositionType.SIZE);
        }
        super.setStyleByNameValue(styleName, value);
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        // Background is removed from the style list, so it is never output for an image.
        List<PromptInterface> factories = super.getStyleFactories();
        factories.remove(this.getBackground());
        return factories;
    }
}
