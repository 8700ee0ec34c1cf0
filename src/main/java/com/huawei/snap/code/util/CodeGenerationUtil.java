/*
 * Static helpers for code generation: they find language-specific trigger points by calling a
 * `canTrigger` method through reflection, read on/off settings from the IDE's stored properties,
 * announce finished generation on the application message bus, and turn error codes into warning
 * notifications. The reflected class and method handles are kept in static fields. Each handle is
 * resolved only while it is still null and is reused after that. A failed lookup or call is logged
 * and becomes an empty Optional, so callers never see a reflection exception.
 */
package com.huawei.snap.code.util;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.code.completions.listener.CodeRegenerationListener;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成工具类
 */
public class CodeGenerationUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeGenerationUtil.class);
    /**
     * Cached by getArkTSTriggerPoint on first success; stays null after a failed lookup, so the
     * next call tries again.
     */
    static Class<?> arkTSLanguageSupportClazz = null;
    static Method arkTsCanTriggerMethod = null;
    /**
     * Cached by initOhCppLanguageSupportClass, which holds the class lock; getOhCppTriggerPoint
     * reads these after that call.
     */
    static Class<?> ohCppLanguageSupportClazz = null;
    static Method ohCppCanTriggerMethod = null;
    /**
     * Server error code that gets a localized resource tip in showNotification instead of the
     * server's own message.
     */
    private static final String COMPUTING_RESOURCES_INSUFFICIENT_ERROR_CODE = "3";

    /**
     * Private so the class is only used through its static methods.
     */
    private CodeGenerationUtil() {
    }

    /**
     * 获取ArkTS的触发点信息
     *
     * @param editor 编辑器
     * @param preLineEndOffset 前一行末尾偏移量
     * @param newLineOffset 新行偏移量
     * @param proactivelyTrigger 是否主动触发
     * @param newlineSwitch 换行开关状态
     * @return 触发点信息
     */
    public static Optional<TriggerPoint> getArkTSTriggerPoint(Editor editor, int preLineEndOffset, int newLineOffset,
                                                              boolean proactivelyTrigger, String newlineSwitch) {
        try {
            // The class is looked up by name at runtime, so it need not be present when this code
            // is compiled; if it is missing, the catch below returns empty.
            if (arkTSLanguageSupportClazz == null) {
                arkTSLanguageSupportClazz =
                    Class.forName("com.huawei.code.spirit.language.ArkTSLanguageSupport");
            }
            // The parameter types must match canTrigger exactly (Editor, int, int, boolean,
            // String), or NoSuchMethodException sends the call to the empty result.
            if (arkTsCanTriggerMethod == null) {
                arkTsCanTriggerMethod = arkTSLanguageSupportClazz.getMethod("canTrigger", Editor.class, int.class,
                    int.class, boolean.class, String.class);
            }
            // canTrigger is called on the application-level service instance of the loaded class.
            // An exception thrown inside it arrives wrapped in InvocationTargetException and
            // becomes an empty result; the cast to Optional is unchecked.
            return (Optional<TriggerPoint>) arkTsCanTriggerMethod.invoke(
                    ApplicationManager.getApplication().getService(arkTSLanguageSupportClazz),
                    editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Only the exception message is logged, not the stack trace.
            log.error("Failed to get canTrigger, e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 获取ohos cpp的触发点信息
     * @param editor 编辑器
     * @param preLineEndOffset 前一行末尾偏移量
     * @param newLineOffset 新行偏移量
     * @param proactivelyTrigger 是否主动触发
     * @param newlineSwitch 换行开关状态
     * @return 触发点信息
     */
    public static Optional<TriggerPoint> getOhCppTriggerPoint(Editor editor, int preLineEndOffset, int newLineOffset,
                                                              boolean proactivelyTrigger, String newlineSwitch) {
        // If initialization failed, ohCppCanTriggerMethod stays null and an empty Optional is
        // returned without calling invoke.
        try {
            // May leave either handle null when the class or method can't be found; the null check
            // below covers both cases.
            initOhCppLanguageSupportClass();
            if (ohCppCanTriggerMethod == null) {
                return Optional.empty();
            }
            // Same reflective call as the ArkTS path, but on the service for the ohos cpp support
            // class.
            return (Optional<TriggerPoint>) ohCppCanTriggerMethod.invoke(
                    ApplicationManager.getApplication().getService(ohCppLanguageSupportClazz),
                    editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch);
        } catch (InvocationTargetException | IllegalAccessException e) {
            // Logged at warn level, where the ArkTS path logs failures at error level.
            log.warn("Failed to get canTrigger, e={}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * 判断完整代码块截断是否开启
     * @return boolean
     */
    public static boolean isCompleteBlockTruncate() {
        // On unless the stored value equals the disable value; an unset setting comes back as
        // null, which is not equal, so the default is on.
        return !Objects.equals(
                PropertiesComponent.getInstance().getValue(
                        "com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock"),
                CommonSwitchEnum.disable.value);
    }

    /**
     * 初始化ohcpp语言支持类
     */
    public static synchronized void initOhCppLanguageSupportClass() {
        // Synchronized on the class so concurrent first calls resolve the handles once. A found
        // class stays cached even if the method lookup then fails, and only the missing part is
        // retried later.
        try {
            if (ohCppLanguageSupportClazz == null) {
                ohCppLanguageSupportClazz =
                    Class.forName("com.huawei.code.spirit.language.OhCppLanguageSupport");
            }
            if (ohCppCanTriggerMethod == null) {
                ohCppCanTriggerMethod = ohCppLanguageSupportClazz.getMethod("canTrigger", Editor.class, int.class,
                    int.class, boolean.class, String.class);
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            log.warn("Failed to initialize ohcpp language support class, e={}", e.getMessage());
        }
    }

    /**
     * 发布代码生成完成消息
     */
    public static void publishCodeGenerationFinished() {
        // syncPublisher delivers on the calling thread, so every subscriber to TOPIC has run
        // generateFinished before this method returns.
        MessageBus messageBus = ApplicationManager.getApplication().getMessageBus();
        CodeRegenerationListener codeRegenerationListener =
            messageBus.syncPublisher(CodeRegenerationListener.TOPIC);
        codeRegenerationListener.generateFinished();
    }

    /**
     * Picks the text to show. Success is silent. Sensitive codes show errorMsg as given. Code "3"
     * shows the localized resource tip. Any other code shows errorMsg. If the chosen text is
     * blank, nothing is shown; for example, code "5" with errorMsg "  " produces no notification.
     */
    public static void showNotification(Project project, String errorCode, String errorMsg) {
        if (ErrorCode.SUCCESS.getCode().equals(errorCode)) {
            return;
        }
        String message;
        if (ErrorCode.isSensitive(errorCode)) {
            message = errorMsg;
        } else if (COMPUTING_RESOURCES_INSUFFICIENT_ERROR_CODE.equals(errorCode)) {
            message = I18nBundle.message("computing.resources.insufficient.tips");
        } else {
            // Blank messages become the empty string, which the isNotBlank check below then skips.
            message = StringUtils.isNotBlank(errorMsg) ? errorMsg : "";
        }
        if (StringUtils.isNotBlank(message)) {
            NotificationUtil.warn(project, I18nBundle.message("code.generation.notification.title"), message, null);
        }
    }

    /**
     * 判断当前支持编辑建议
     *
     * @return boolean
     */
    public static boolean supportEditSuggestion() {
        // Delegates to the policy center; isEditSuggestionEnabled also requires this to be true.
        return PolicyCenterService.supportEditSuggestion();
    }

    /**
     * 判断编辑预测开关是否开启
     *
     * @return boolean
     */
    public static boolean isEditSuggestionEnabled() {
        // Non-internal builds always return false, whatever the setting holds.
        if (!VersionUtil.isInternal()) {
            return false;
        }
        String isEnabled = PropertiesComponent.getInstance().getValue(
            "com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch");
        // A missing or blank setting counts as enabled; otherwise only a case-insensitive "true"
        // enables it, so "TRUE" is on and "yes" is off.
        return supportEditSuggestion()
            && (StringUtils.isBlank(isEnabled) || Boolean.parseBoolean(isEnabled));
    }
}
