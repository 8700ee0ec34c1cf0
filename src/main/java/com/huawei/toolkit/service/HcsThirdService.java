/*
 * Drives a browser-based federated login against an HCS domain and keeps the resulting token
 * alive. login fetches a ticket and login URL, opens the browser, then polls once a second for a
 * token on its own scheduler. Polling stops when a response arrives, when the user cancels from a
 * sticky notification, or after 180 seconds. autoLogin instead renews a token saved locally by an
 * earlier login. Both paths end in loginSuccess, which stores the subject token and publishes the
 * user to HcsLoginInfo, while a task started in the constructor renews the token every ten
 * minutes. Each change of isLoggingIn is followed by pushing it into the isLoggingInfo replay
 * subject.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.action.HcsCancelLoginAction;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.bean.HcsThirdTicketResponse;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.NotificationGroups;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HcsThirdService
 *
 */
public class HcsThirdService {
    private static final Logger log = LoggerFactory.getLogger(HcsThirdService.class);
    private static final HcsThirdService INSTANCE = new HcsThirdService();
    private static final int LOOP_COUNT = 180;
    private static final int TICKET_INTERVAL_SECONDS = 1;
    /**
     * Thread count of the per-login scheduler, which runs both the one-second poll and the
     * 180-second timeout task.
     */
    private static final int POOL_SIZE = 2;

    /**
     * A non-empty value means the user is logged in: login and autoLogin return early while it is
     * set, the renew task skips while it is empty, and resetLoginStatus clears it.
     */
    private KeystoneCreateUserTokenByPasswordResponse token;
    /**
     * Guards against overlapping login attempts and gates every poll tick; the poll does nothing
     * while it is false.
     */
    private AtomicBoolean isLoggingIn = new AtomicBoolean(false);

    /**
     * Holds one item, so a late subscriber still receives the latest state. The same AtomicBoolean
     * instance is emitted each time, so a subscriber reading it later sees its current value.
     */
    private final ReplaySubject<AtomicBoolean> isLoggingInfo = ReplaySubject.createWithSize(1);
    /**
     * True while a token poll request is in flight, so the next one-second tick skips instead of
     * stacking another request.
     */
    private AtomicBoolean isLastGetTokenRunning = new AtomicBoolean(false);
    private NotificationService notificationService;
    /**
     * Once true, an AUTH.9022 response no longer gets the one-time tip and falls through to body
     * parsing; both logout methods also set it.
     */
    private AtomicBoolean hasShowTip = new AtomicBoolean(false);
    /**
     * X-Subject-Token header value; it is sent when renewing and persisted through HcsHelper so
     * autoLogin can reuse it.
     */
    private String authToken;

    private HcsThirdService() {
        // This single-thread scheduler lives as long as the singleton; the first renewal runs 10
        // minutes after construction, then every 10 minutes.
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(1);
        renewScheduler.scheduleAtFixedRate(() -> {
            ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.RENEW_SESSION, true, null) {
                @Override
                public void run(@NotNull ProgressIndicator progressIndicator) {
                    // Renewal only runs after a login has stored a token.
                    if (ObjectUtils.isEmpty(token)) {
                        return;
                    }
                    log.info("Start to renew HCS federal Token by renewScheduler.");
                    renewToken();
                }
            });
        }, 10, 10, TimeUnit.MINUTES); // 每10分钟触发一次
    }

    /**
     * 单例模式
     *
     * @return HcsThirdService 返回单例对象
     */
    public static HcsThirdService getInstance() {
        return INSTANCE;
    }

    /**
     * Hcs 三方登录
     */
    public void login() {
        // Makes the call a no-op while a login is pending or a token is already held.
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(token)) {
            return;
        }
        String domain = HcsToolkitLoginState.getInstance().getHcsDomain();
        // Both the configured domain and the third-party name from HcsHelper must be non-blank.
        if (!isLoginInfoSatisfied(domain)) {
            CommonNotification.showInformationMessage(SwingText.HCS_CONFIG_DOMAIN);
            return;
        }
        ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.HCS_THIRD_LOGIN_TASK, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                HcsThirdTicketResponse ticketResponse = HcsApiService.getInstance().getHcsThirdTicket(null);
                if (ObjectUtils.isEmpty(ticketResponse)) {
                    CommonNotification.showErrorMessage(SwingText.FAILED_GET_TICKET);
                    isLoggingIn.set(false);
                    isLoggingInfo.onNext(isLoggingIn);
                    return;
                }
                String ticket = ticketResponse.getTicket();
                String providerId = ticketResponse.getProviderId();
                String loginUrl = HcsApiService.getInstance().getHcsThirdLoginUrl(domain, providerId);
                if (StringUtils.isEmpty(loginUrl)) {
                    CommonNotification.showErrorMessage(SwingText.FAILED_GET_LOGIN_URL);
                    return;
                }
                // This must be true before getTokenSchedule starts polling, because every tick
                // returns early while the flag is false.
                isLoggingIn.set(true);
                isLoggingInfo.onNext(isLoggingIn);
                openWebLoginPage(loginUrl, ticket);
            }
        });
    }

    private void openWebLoginPage(String loginUrl, String ticket) {
        try {
            // On a headless or unsupported desktop, the browser is not opened, but polling still
            // starts.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(new URI(loginUrl));
            }
            getTokenSchedule(ticket);
        } catch (IOException | URISyntaxException exception) {
            isLoggingIn.set(false);
            isLoggingInfo.onNext(isLoggingIn);
            CommonNotification.showErrorMessage("Failed to open the login page. Check the default browser and try again.");
            log.error("[EXCEPTION] {}, Open web page switch error, ",
                    "Failed to open the login page. Check the default browser and try again.", exception);
        }
    }

    private void getTokenSchedule(String ticket) {
        // A fresh scheduler is created for each login attempt. It is shut down by getToken, by the
        // cancel action or by the timeout task.
        ScheduledExecutorService loginScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        ScheduledFuture<?> future = loginScheduler.scheduleWithFixedDelay(() -> {
            // Skips the tick while the previous request is still in flight or after the login has
            // ended.
            if (isLastGetTokenRunning.get() || !isLoggingIn.get()) {
                return;
            }
            // 每秒轮询一次
            ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.HCS_THIRD_CHECK_LOGIN, false, null) {
                @Override
                public void run(@NotNull ProgressIndicator progressIndicator) {
                    // Runs in a background task, so the scheduler thread returns at once and the
                    // next tick depends on isLastGetTokenRunning to avoid overlap.
                    getToken(loginScheduler, ticket);
                }
            });
        }, 1, 1, TimeUnit.SECONDS);
        // Kept in a field so loginSuccess can expire the cancel notification.
        notificationService = showCancelNotification(future, loginScheduler);
        loginScheduler.schedule(() -> {
            // 轮询超过3分钟， 取消轮询
            if (!future.isDone()) {
                future.cancel(true);
                executeEndTask(loginScheduler);
                isLastGetTokenRunning.set(false);
            }
        }, 180, TimeUnit.SECONDS);
    }

    /**
     * Shows a sticky notification whose cancel action stops polling, clears the login flag and
     * shuts down the scheduler; the action does nothing once polling is done.
     */
    private NotificationService showCancelNotification(ScheduledFuture<?> future, ScheduledExecutorService loginScheduler) {
        Notification notification = NotificationGroups.STICKY_NOTIFICATION_GROUP.createNotification(
                "Login in progress, click to cancel.", NotificationType.INFORMATION)
                .setTitle(SwingText.PANGU_DOER_TITLE)
                .addAction(new HcsCancelLoginAction(SwingText.CANCEL_LOGIN, () -> {
                    if (future.isDone()) {
                        return;
                    }
                    log.info("Federal login canceled.");
                    future.cancel(true);
                    isLoggingIn.set(false);
                    isLoggingInfo.onNext(isLoggingIn);
                    loginScheduler.shutdown();
                    isLastGetTokenRunning.set(false);
                    CommonNotification.showInformationMessage(SwingText.THIRD_LOGIN_CANCEL);
                }));
        // The notification is shown through notify and removed through expire, applied to each
        // open project.
        NotificationService notificationService = new NotificationService(notification::notify,
                project -> notification.expire());
        notificationService.showNotification();
        return notificationService;
    }

    /**
     * Any non-empty response ends the logging-in state and shuts down the pool, even if the body
     * cannot be parsed.
     */
    private void getToken(ScheduledExecutorService loginScheduler, String ticketId) {
        isLastGetTokenRunning.set(true);
        HttpResponse response = HcsApiService.getInstance().getHcsThirdToken(ticketId, null);
        if (ObjectUtils.isNotEmpty(response)) {
            // The check reads the raw body before any parsing, so an error body is recognized even
            // when it cannot be converted into a token.
            boolean isAuthError = response.getBodyAsString().contains("AUTH.9022");
            isLoggingIn.set(false);
            isLoggingInfo.onNext(isLoggingIn);
            // Only the first AUTH.9022 response ends polling with the tip; later ones go on to
            // parsing, and a failed parse also shuts the pool down.
            if (isAuthError && !hasShowTip.get()) {
                hasShowTip.set(true);
                isLastGetTokenRunning.set(false);
                loginScheduler.shutdown();
                CommonNotification.showInformationMessage(SwingText.THIRD_ERROR_TIP);
                return;
            }
            // An empty Optional from the converter becomes null, which selects the failure branch
            // below.
            KeystoneCreateUserTokenByPasswordResponse resp = CommonUtil.covertToBean(response.getBodyAsString(),
                    KeystoneCreateUserTokenByPasswordResponse.class).orElse(null);
            if (ObjectUtils.isEmpty(resp)) {
                loginScheduler.shutdown();
                log.info("Fail to convert user token information for HCS federal from {}.",
                        CommonConstants.HCS_THIRD_GET_TOKEN);
            } else {
                // The subject token comes from the response header, not the body; loginSuccess
                // copies it into authToken.
                resp.setXSubjectToken(response.getHeader("X-Subject-Token"));
                token = resp;
                log.info("Token obtained successfully.");
                loginScheduler.shutdown();
                loginSuccess();
            }
        }
        // This is also reached when the response is empty; isLoggingIn then stays true, so the
        // next tick polls again.
        isLastGetTokenRunning.set(false);
    }

    /**
     * Called only by the 180-second timeout. It publishes an empty UserInfo and a timeout error
     * only when no token was obtained.
     */
    private void executeEndTask(ScheduledExecutorService loginScheduler) {
        isLoggingIn.set(false);
        isLoggingInfo.onNext(isLoggingIn);
        loginScheduler.shutdown();
        if (ObjectUtils.isEmpty(token)) {
            HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
            CommonNotification.showErrorMessage(SwingText.THIRD_TIME_OUT);
            log.info("Log in time out, the empty user information has been sent.");
        }
    }

    /**
     * 自动登录
     */
    public void autoLogin() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(token)) {
            return;
        }
        // Runs only on the HCS plugin site and when the user prefers third-party login.
        if (!CommonConstants.IS_PLUGIN_HCS_SITE || !HcsToolkitLoginState.getInstance().isUseThirdFirst()) {
            return;
        }
        // Publishes an empty user first, so listeners see a logged-out state until renewal
        // succeeds.
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        String domain = HcsToolkitLoginState.getInstance().getHcsDomain();
        if (!isLoginInfoSatisfied(domain)) {
            log.info("HCS federal auto login info not satisfied");
            return;
        }
        // Reads the token persisted by a previous loginSuccess or renewToken.
        String localToken = HcsHelper.getThirdToken();
        if (!HcsToolkitLoginState.getInstance().isHcsLogin() || StringUtils.isEmpty(localToken)) {
            return;
        }
        log.info("Start auto login by HCS federal.");
        // Set before the background task, so login calls made during renewal return early.
        isLoggingIn.set(true);
        isLoggingInfo.onNext(isLoggingIn);
        ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.HCS_THIRD_CHECK_LOGIN, false, null) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                log.info("hcs third renew token");
                KeystoneCreateUserTokenByPasswordResponse newToken = HcsApiService.getInstance()
                        .renewHcsThirdToken(localToken);
                // Success requires the response, its inner token and that token's user to all be
                // non-empty, because loginSuccess reads the user id and name.
                if (!ObjectUtils.isEmpty(newToken) && !ObjectUtils.isEmpty(newToken.getToken())
                        && !ObjectUtils.isEmpty(newToken.getToken().getUser())) {
                    log.info("Federal auto login successfully.");
                    token = newToken;
                    loginSuccess();
                } else {
                    log.info("Federal auto login failed");
                    CommonNotification.showInformationMessage(SwingText.THIRD_ERROR_MSG);
                }
                // Cleared on both outcomes, so a failed auto login leaves manual login available.
                isLoggingIn.set(false);
                isLoggingInfo.onNext(isLoggingIn);
            }
        });
    }

    /**
     * Requires token to be set with a user; it is reached from getToken and autoLogin.
     */
    private void loginSuccess() {
        // 登录成功
        HcsToolkitLoginState.getInstance().setHcsLogin(true);
        if (ObjectUtils.isNotEmpty(notificationService)) {
            notificationService.cancelNotification();
        }
        UserInfo userInfo = UserInfo.builder()
                .id(token.getToken().getUser().getId())
                .userName(token.getToken().getUser().getName())
                .login(true)
                .build();
        // On the autoLogin path, this is the subject token carried by the renewal response.
        authToken = token.getXSubjectToken();
        HcsHelper.saveThirdToken(authToken);
        log.info("User {} logs in Successfully, the user information has been sent", userInfo.getUserName());
        CommonNotification.showInformationMessage(String.format("Welcome! %s", userInfo.getUserName()));
        HcsLoginInfo.getInstance().addLoginInfo(userInfo);
    }

    private void renewToken() {
        log.info("Start to automatically refresh the token.");
        KeystoneCreateUserTokenByPasswordResponse newToken = HcsApiService.getInstance().renewHcsThirdToken(authToken);

        // A renewal whose subject-token field holds AUTH.3006 ends the session immediately, with
        // the refresh-failure message.
        if (ObjectUtils.isNotEmpty(newToken) && "AUTH.3006".equals(newToken.getXSubjectToken())) {
            log.info("Account disable");
            logoutWithInfo();
            return;
        }

        if (ObjectUtils.isEmpty(newToken) || ObjectUtils.isEmpty(newToken.getToken())
                || ObjectUtils.isEmpty(newToken.getToken().getUser())) { // 刷新失败
            // When renewal fails, the session ends only if CommonUtil.checkShouldLogOut says so;
            // the log text ties that to less than one hour of validity remaining.
            if (CommonUtil.checkShouldLogOut(token)) {
                log.info("Token expire at: {}, current time: {}. The remaining validity period of Token is less "
                        + "than 1 hour.", token.getToken().getExpiresAt(), CommonUtil.getCurrentTimeStr());
                CommonNotification.showInformationMessage(SwingText.THIRD_LOGIN_EXPIRE);
                log.info("Failed to automatically refresh the token.");
                logout();
            }
            // 当前Token仍有效时保留，等待下次刷新
            return;
        }

        // 刷新成功
        log.info("The token is automatically updated successfully.");
        // On success, authToken, token and the persisted copy are all replaced together.
        authToken = newToken.getXSubjectToken();
        token = newToken;
        HcsHelper.saveThirdToken(authToken);
    }

    /**
     * logout
     */
    public void logout() {
        // Sets the tip flag, clears the HCS login flag and shows the goodbye message before
        // clearing credentials.
        hasShowTip.set(true);
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        CommonNotification.showInformationMessage(SwingText.HC_LOGIN_BYE);
        resetLoginStatus();
        log.info("User logged, the empty user information has been sent");
    }

    /**
     * logout
     */
    public void logoutWithInfo() {
        // Does the same as logout, but shows the refresh-failure message instead and logs nothing.
        hasShowTip.set(true);
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        CommonNotification.showInformationMessage(SwingText.HCS_REFRESH_FAIL);
        resetLoginStatus();
    }

    /**
     * Clears the credentials and publishes an empty UserInfo; it does not touch isLoggingIn or the
     * persisted login flag.
     */
    public void resetLoginStatus() {
        authToken = null;
        token = null;
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        log.info("Clear login info.");
    }

    private boolean isLoginInfoSatisfied(String domain) {
        return !StringUtils.isAnyBlank(domain, HcsHelper.getThirdName());
    }

    /**
     * getAuthToken
     *
     * @return String
     */
    public String getAuthToken() {
        // Returns null after resetLoginStatus and before the first successful login.
        return authToken;
    }

    /**
     * Returns the shared live flag, not a snapshot.
     */
    public AtomicBoolean getIsLoggingIn() {
        return isLoggingIn;
    }

    public ReplaySubject<AtomicBoolean> getIsLoggingInfo() {
        return isLoggingInfo;
    }
}
