/*
 * Defines the application-level code-generation service. getInstance looks up the registered
 * implementation from the application. generateCode streams a generated answer to a subscriber,
 * and buildPostprocessParameterMapping supplies extra post-processing parameters. A shared default
 * shows the login-expired tip.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;

import java.util.Map;
import java.util.concurrent.Flow;

public interface GenerateService {
    static GenerateService getInstance() {
        return ApplicationManager.getApplication().getService(GenerateService.class);
    }

    void generateCode(Editor editor, SubmitCompletionRequest bigModelReq, EditorRequest request,
                      Flow.Subscriber<ReformatCompletion> subscriber, ChatInStreamParameters parameters);

    Map<String, Object> buildPostprocessParameterMapping();

    /**
     * show tip
     *
     * @param request request
     * @param subScene sub scene of the notification action
     */
    default void showLoginTip(EditorRequest request, String subScene) {
        // A proactively triggered request always gets the tip. Other requests get the closable
        // list variant only when the persisted shouldTip setting is on, and get nothing otherwise.
        NotificationAction notificationAction = LoginStatusChangedHandler.getNotificationAction(request.getProject(), subScene);
        //主动触发接口鉴权失败提示
        if (request.getProactivelyTrigger()) {
            LoginService.getInstance().showLoginTip(request.getProject(), I18nBundle.message("login.chat.expire.tip.info"), notificationAction);
        } else if (CodeElfPersistentState.getInstance().shouldTip) {
            LoginService.getInstance().showLoginTipListWithClose(request.getProject(), I18nBundle.message("login.chat.expire.tip.info"), notificationAction);
        }
    }
}
