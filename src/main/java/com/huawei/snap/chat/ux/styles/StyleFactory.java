/*
 * Base for style pieces: toPrompt and toCode return the subclass's getPrompt or getCode while
 * isAvailable is true, and an empty string otherwise. The defaults here are always available and
 * produce empty text, and name stays null until setName is called.
 */
package com.huawei.snap.chat.ux.styles;

import com.huawei.snap.chat.ux.common.PromptInterface;

/**
 * 子类中，如果只有一个属性，请在自己的leaf类中，实现type的save、set、get方法
 *
 */
public class StyleFactory implements PromptInterface {

    private String name;

    @Override
    public String toPrompt() {
        if (isAvailable()) {
            return getPrompt();
        }
        return "";
    }

    protected String getPrompt() {
        return "";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String toCode() {
        if (isAvailable()) {
            return getCode();
        }
        return "";
    }

    protected String getCode() {
        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
