/*
 * Models a Navigation container whose body calls a generated sub-function and whose title comes
 * from a generated builder function. toCode emits the ArkTS call with a .title modifier built from
 * frame height and background color, and toPrompt describes the same title options in text.
 * setContent converts each Pixso node into a component factory and stores it in the inherited
 * custom list.
 */
package com.huawei.snap.chat.ux.components.arktsnavigationtype;

import com.huawei.snap.chat.ux.common.PromptInterface;
import com.huawei.snap.chat.ux.components.ComponentFactory;
import com.huawei.snap.chat.ux.components.CustomComponent;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.HashMap;
import java.util.List;

public class ArkTsNavigation extends CustomComponent {
    public ArkTsNavigation() {
        // 默认值
        setName("Navigation");

        setCustomBuilderName(NamingUtil.getNameByString("buildTitle"));

        setSubFunctionName(NamingUtil.getNameByString("buildNavigation"));
    }

    @Override
    protected List<PromptInterface> getStyleFactories() {
        // The frame is also dropped here, so its height appears only inside the title options
        // built by toPrompt and toCode.
        List<PromptInterface> factories = super.getStyleFactories();

        // 删除不适用的属性
        factories.remove(getMargin());
        factories.remove(getPadding());
        factories.remove(getFrame());

        return factories;
    }

    @Override
    public String toPrompt() {
        // Extends the inherited prompt, which already names the sub-function, with a text form of
        // the title options.
        StringBuilder pro = new StringBuilder(super.toPrompt());

        pro.append(",其title属性内容为");

        StringBuilder titlePro = new StringBuilder("{builder:this.");

        titlePro.append(getCustomBuilderName()).append("()");

        // Any non-zero height is written, including negative ones. The double is appended as-is,
        // so 56 becomes ",height:56.0".
        if (getFrame() != null && getFrame().getHeight() != 0) {
            titlePro.append(",height:").append(getFrame().getHeight());
        }

        if (getBackground() != null && getBackground().getColor() != null) {
            titlePro.append(",backgroundColor:")
                    .append(getBackground().getColor().getColor2Hex());
        }

        titlePro.append("}");

        pro.append(titlePro);

        return pro.toString();
    }

    @Override
    public String toCode() {
        // With sub-function f, builder g and height 56 the result is Navigation()
        // {this.f()}.title({builder:this.g(),height:56.0}).
        StringBuilder code = new StringBuilder(getName());

        // 添加括号及参数
        code.append("() {")
                .append("this.")
                .append(getSubFunctionName())
                .append("()")
                .append("}")
                .append(".title({builder:this.")
                .append(getCustomBuilderName())
                .append("()");

        if (getFrame() != null && getFrame().getHeight() != 0) {
            code.append(",height:").append(getFrame().getHeight());
        }

        if (getBackground() != null && getBackground().getColor() != null) {
            code.append(",backgroundColor:")
                    .append(getBackground().getColor().getColor2Hex());
        }

        code.append("})");

        return code.toString();
    }

    /**
     * 设置子组件
     *
     * @param componentList componentList
     */
    public void setContent(List<PixsoComponent> componentList) {
        // An empty list returns early and leaves the component unavailable, unlike
        // ArkTsBindSheet.setContent.
        if (componentList.isEmpty()) {
            return;
        }

        setAvailable(true);

        componentList.forEach(item -> {
            // The factory is created first and then filled by parsingComponent, each call getting
            // its own new empty map. Items are added in list order.
            ComponentFactory factory = item.loadComponentFactory(new HashMap<>());

            item.parsingComponent(factory, new HashMap<>());

            getCustomList().add(factory);
        });
    }
}
