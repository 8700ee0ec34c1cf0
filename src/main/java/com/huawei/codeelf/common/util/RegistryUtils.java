/*
 * Reads Registry flags that decide whether embedded JCEF browser views use off-screen rendering.
 * Each check needs the global IDE key and a view-specific key to be on. VersionUtil.isInternal
 * picks the view key from the REGISTRY_CODEMATE_* or the REGISTRY_SNAP_* constants. The
 * complaint-reporting check is the exception and has only a REGISTRY_SNAP_* key.
 */
package com.huawei.codeelf.common.util;

import com.intellij.openapi.util.registry.Registry;

public class RegistryUtils {

    private static final String REGISTRY_IDE_OSR_KEY = "ide.browser.jcef.osr.enabled";

    private static final String REGISTRY_SNAP_OSR_KEY = "ide.browser.jcef.codearts.osr.enabled";

    private static final String REGISTRY_CODEMATE_OSR_KEY = "ide.browser.jcef.codeagent.osr.enabled";

    private static final String REGISTRY_SNAP_EDITOR_OSR_KEY = "ide.browser.jcef.codearts.editor.osr.enabled";

    private static final String REGISTRY_CODEMATE_EDITOR_OSR_KEY = "ide.browser.jcef.codeagent.editor.osr.enabled";

    private static final String REGISTRY_SNAP_EXTERNAL_PAGES_OSR_KEY = "ide.browser.jcef.codearts.external.pages.osr.enabled";

    private static final String REGISTRY_CODEMATE_EXTERNAL_PAGES_OSR_KEY =
            "ide.browser.jcef.codeagent.external.pages.osr.enabled";

    private static final String REGISTRY_SNAP_COMPLAINT_REPORTING_PAGES_OSR_KEY =
            "ide.browser.jcef.codearts.complaint.reporting.osr.enabled";

    /**
     * 判断IDE的渲染模式是否开启
     *
     * @return 返回渲染模式的开启状态，true为开启，false为关闭。
     */
    public static boolean isOsrEnabled() {
        // The global key is evaluated first and short-circuits, so the second lookup happens only
        // when it is on. Internal builds then read REGISTRY_CODEMATE_OSR_KEY and others
        // REGISTRY_SNAP_OSR_KEY.
        return Registry.is(REGISTRY_IDE_OSR_KEY) && Registry.is(VersionUtil.isInternal()
                ? REGISTRY_CODEMATE_OSR_KEY : REGISTRY_SNAP_OSR_KEY);
    }

    /**
     * Returns the same per-build key that isOsrEnabled reads, for callers that need the key name
     * rather than its value.
     */
    public static String getOsrKey() {
        return VersionUtil.isInternal() ? REGISTRY_CODEMATE_OSR_KEY : REGISTRY_SNAP_OSR_KEY;
    }

    public static String getOsrKeyText() {
        return VersionUtil.isInternal() ? REGISTRY_CODEMATE_OSR_KEY
                : REGISTRY_SNAP_OSR_KEY;
    }

    /**
     * 判断IDE的编辑器渲染模式是否开启
     *
     * @return 返回渲染模式的开启状态，true为开启，false为关闭。
     */
    public static boolean isEditorOsrEnabled() {
        // Same two-key rule as isOsrEnabled but with the editor keys; turning the global key off
        // disables editor rendering too.
        return Registry.is(REGISTRY_IDE_OSR_KEY) && Registry.is(VersionUtil.isInternal()
                ? REGISTRY_CODEMATE_EDITOR_OSR_KEY : REGISTRY_SNAP_EDITOR_OSR_KEY);
    }

    /**
     * 判断IDE的会话页面渲染模式是否开启
     *
     * @return 返回渲染模式的开启状态，true为开启，false为关闭。
     */
    public static boolean isExternalPagesOsrEnabled() {
        // Same two-key rule with the external-pages keys.
        return Registry.is(REGISTRY_IDE_OSR_KEY) && Registry.is(VersionUtil.isInternal()
                ? REGISTRY_CODEMATE_EXTERNAL_PAGES_OSR_KEY : REGISTRY_SNAP_EXTERNAL_PAGES_OSR_KEY);
    }

    /**
     * 判断IDE的举报页面渲染模式是否开启
     *
     * @return 返回渲染模式的开启状态，true为开启，false为关闭。
     */
    public static boolean isComplaintReportingOsrEnabled() {
        // Has no internal-build branch: both build kinds read the REGISTRY_SNAP
        // complaint-reporting key together with the global key.
        return Registry.is(RegistryUtils.REGISTRY_IDE_OSR_KEY) &&
                Registry.is(RegistryUtils.REGISTRY_SNAP_COMPLAINT_REPORTING_PAGES_OSR_KEY);
    }
}
