/*
 * Plug-in logo icon, loaded through IconLoader from a classpath resource.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * 平台插件图标
 */
public interface ToolkitPlatformIcons {
    Icon LOGO_ICON = IconLoader.getIcon("/icons/toolkit/logo.svg", ToolkitPlatformIcons.class);
}
