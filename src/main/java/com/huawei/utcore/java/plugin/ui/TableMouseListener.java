/*
 * A serializable MouseAdapter that overrides no handlers, so it ignores every mouse event.
 */
package com.huawei.utcore.java.plugin.ui;

import java.awt.event.MouseAdapter;
import java.io.Serializable;

/**
 * 表格鼠标点击事件监听
 *
 */
public class TableMouseListener extends MouseAdapter implements Serializable {
    private static final long serialVersionUID = 8722830402425000790L;
}
