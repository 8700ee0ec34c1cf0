/*
 * Keeps the plugin's single login session: it signs users in by AK/SK, by IAM password, by a
 * browser callback that returns a PKCE authorization code, or by polling with a ticket, then holds
 * the resulting token and cloud credentials. Every outcome is published to a one-slot
 * ReplaySubject. The constructor subscribes to it first, so the isLogin flag tracks the latest
 * value and a renewal timer starts on the first logged-in value. Construction also starts an
 * hourly IAM re-login timer and a two-minute session check; the renewal timer runs on its own
 * pool. dispose() stops all three pools, and logout clears stored state before a background task
 * publishes an empty user.
 */
package com.huawei.toolkit.service;

import static com.huawei.toolkit.constants.CommonConstants.CSDN_LOGIN_REDIRECT_HOST;
import static com.huawei.toolkit.constants.CommonConstants.IS_PLUGIN_HCS;
import static com.huawei.toolkit.constants.CommonConstants.IS_PLUGIN_THIRD;
import static com.huawei.toolkit.constants.CommonConstants.PLUGIN_VERSION;
import static com.huawei.toolkit.constants.CommonConstants.THIRD_LOGIN_URL;
import static com.huawei.toolkit.util.CommonUtil.getKeystoneCreateUserTokenByPasswordResponse;
import static com.huawei.toolkit.util.ConfigPropertiesKey.HUAWEI_LOGIN_REDIRECT_HOST;
import static org.apache.commons.lang3.ObjectUtils.isEmpty;
import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isAnyEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.huawei.toolkit.api.domain.LoginInfo;
import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.TokenResponse;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.bean.login.IIDEntity;
import com.huawei.toolkit.bean.login.LoginContext;
import com.huawei.toolkit.bean.login.PKCEPair;
import com.huawei.toolkit.bean.login.UserLoginInfo;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.BackgroundThreadHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.helper.ProgressThreadHelper;
import com.huawei.toolkit.helper.TokenHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.LoginNotification;
import com.huawei.toolkit.server.LocalAuthServer;
import com.huawei.toolkit.server.LocalHttpServer;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.task.LoginTask;
import com.huawei.toolkit.util.CommonUtil;
import com.huawei.toolkit.util.ConfigUtils;
import com.huaweicloud.sdk.core.auth.GlobalCredentials;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import io.reactivex.rxjava3.subjects.ReplaySubject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eager singleton reached through getInstance(). Because INSTANCE is built during class
 * initialization, the constructor's timers start the first time the class is used.
 */
public class LoginService {
    private static final Logger log = LoggerFactory.getLogger(LoginService.class);

    private static final LoginService INSTANCE = new LoginService();
    /**
     * Serves as the ticket-polling timeout in seconds, 120, passed to loginScheduler.schedule. It
     * is also the bound that checkIsCancelLogin compares the loop counter against.
     */
    private static final int LOOP_COUNT = 120;
    /**
     * Delay in seconds between two ticket-polling rounds, counted from the end of one round to the
     * start of the next.
     */
    private static final int TICKET_INTERVAL_SECONDS = 1;
    /**
     * Core thread count for every scheduler this class creates, including the per-login polling
     * scheduler.
     */
    private static final int POOL_SIZE = 2;

    /**
     * Minimum interval (seconds) between two token renewals.
     */
    private static final long MIN_RENEW_INTERVAL_SECONDS = 30 * 60;

    /**
     * Holds only the latest LoginInfo. Any new subscriber, including the take(1) calls in logout
     * and LogoutTask, receives that value as soon as it subscribes.
     */
    private final ReplaySubject<LoginInfo> loginInfoReplaySubject = ReplaySubject.createWithSize(1);
    /**
     * Set to true when an interactive, IAM or AK/SK login starts and to false when it completes or
     * is canceled. Ticket polling stops once it reads false.
     */
    private AtomicBoolean isLoggingIn = new AtomicBoolean(false);
    LocalHttpServer server;
    private GlobalCredentials globalCredential;
    /**
     * Volatile because scheduler threads and background tasks read and replace it. A null value
     * means no session, and every timer task returns early on it.
     */
    private volatile TokenInfo tokenInfo;
    /**
     * Written only by the constructor's subscriber, so it mirrors the last published LoginInfo.
     * login() and autoLogin() use it to skip work while a user is signed in.
     */
    private boolean isLogin;
    /**
     * Keys held in memory by setAkSk. loginWithCredential builds GlobalCredentials from them, and
     * logout resets both to empty strings.
     */
    private String tempAk;
    private String tempSk;
    /**
     * Set while a polling round is fetching a token. Later ticks skip while it is true, so two
     * rounds never overlap.
     */
    private AtomicBoolean isLastGetTokenRunning = new AtomicBoolean(false);
    private ApiService apiService = new ApiService();
    private String domainId;

    /**
     * Read from the application-level PropertiesComponent under the key "isInternational"; it is
     * false when the key was never set.
     */
    public boolean isInternational() {
        return PropertiesComponent.getInstance().getBoolean("isInternational", false);
    }

    /**
     * The default passed here is false, the same default that isInternational reads with, so
     * storing false reads back as false.
     */
    public void setInternational(boolean international) {
        PropertiesComponent.getInstance().setValue("isInternational", international, false);
    }

    /**
     * Scheduler for dynamic renewal tasks.
     */
    private final ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
    /**
     * A value of 0 means no renewal timer exists. scheduleRenewTask starts one only while it is 0,
     * and LogoutTask puts it back to 0.
     */
    private volatile long renewIntervalSeconds = 0;
    /**
     * Handle of the current renewal timer. It is canceled with cancel(false) when replaced, on
     * dispose and on logout, so a renewal already running is allowed to finish.
     */
    private volatile ScheduledFuture<?> renewFuture;
    /**
     * The token expiry the current timer interval was computed from. The renewal task compares it
     * with the expiry after each renewal to decide whether to restart the timer.
     */
    private volatile String lastRenewExpiresAt;

    private final ScheduledExecutorService iamScheduler;
    private final ScheduledExecutorService sessionScheduler;

    private LoginService() {
        // Registered before any value is published, so it sees every login state change. It is the
        // only place that writes isLogin.
        loginInfoReplaySubject.subscribe(userInfo -> {
            log.info("Login status change message received, the login status for user {} is: {}",
                    userInfo.getUserName(), userInfo.isLogin());
            isLogin = userInfo.isLogin();
            // Only a logged-in value can start renewal. scheduleRenewTask ignores later logged-in
            // values while a timer already exists, for example the one renewToken republishes.
            if (isLogin) {
                // Schedule periodic token renewal when user logs in
                scheduleRenewTask();
            }
        });

        // Hourly renewal of IAM token
        iamScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        // The first run is one hour after construction, then one every hour. Each run is wrapped
        // in a non-cancellable background progress task that has no project.
        iamScheduler.scheduleAtFixedRate(() ->
                        ProgressManager.getInstance().run(new Task.Backgroundable(null,
                                SwingText.RENEW_SESSION, false, null) {
                            @Override
                            public void run(@NotNull final ProgressIndicator indicator) {
                                if (isEmpty(tokenInfo)) {
                                    return;
                                }
                                log.info("Start to renew token by renewScheduler.");
                                LoginType loginType = ToolkitLoginState.getInstance().getLoginType();
                                // Only non-HCS builds whose saved login type is HUAWEI_IAM
                                // re-login. isRenew is true, so IamLoginTask does not show its
                                // unauthorized warning for a user without an id.
                                if (!IS_PLUGIN_HCS && loginType == LoginType.HUAWEI_IAM) {
                                    LoginService.this.loginWithIam(true);
                                }
                            }
                        }),
                1, 1, TimeUnit.HOURS);

        // Query the login status of another device every 2 minutes
        sessionScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        // The first check runs two minutes after construction, then every two minutes. It is
        // skipped on HCS builds and when no token is held.
        sessionScheduler.scheduleAtFixedRate(() ->
                        ProgressManager.getInstance().run(new Task.Backgroundable(null,
                                SwingText.CHECK_LOGIN, false, null) {
                            @Override
                            public void run(@NotNull final ProgressIndicator indicator) {
                                if (IS_PLUGIN_HCS || isEmpty(tokenInfo)) {
                                    return;
                                }
                                log.info("Start to get session manage login status by sessionScheduler.");
                                // A false status from the server logs out locally, which clears
                                // the saved token and login type.
                                final boolean isLogin = ApiService.getInstance().getSessionManageLoginStatus();
                                if (!isLogin) {
                                    LoginService.this.logout();
                                }
                            }
                        }),
                2, 2, TimeUnit.MINUTES);

    }

    /**
     * Starts at most one renewal timer per session. A positive renewIntervalSeconds means a timer
     * is already running, and an interval of 0 (no token or no expiry) leaves renewal off.
     */
    private void scheduleRenewTask() {
        if ((renewIntervalSeconds > 0)) {
            return;
        }
        long intervalSeconds = calculateRenewIntervalSeconds();
        if (intervalSeconds <= 0) {
            return;
        }
        startRenewTimer(intervalSeconds);
    }

    /**
     * Renews at half the remaining token lifetime, clamped between 30 minutes and 2 hours.
     * Examples: 3 hours left gives 5400 s; 10 hours left gives 18000 s, capped to 7200; 40 minutes
     * left gives 1200 s, raised to 1800. An expiry already in the past, or one that cannot be
     * parsed, gives 3600 s.
     */
    private long calculateRenewIntervalSeconds() {
        if (isEmpty(tokenInfo) || isBlank(tokenInfo.getExpiresAt())) {
            log.info("Expiration time is empty.");
            return 0L;
        }
        long maxIntervalSeconds = 2 * 3600L;
        long defaultIntervalSeconds = 3600L;
        try {
            // Instant.parse accepts only an ISO-8601 instant with a zone, such as one ending in Z.
            // Any other text throws and falls to the default interval in the catch block.
            long expiryEpochMilli = Instant.parse(tokenInfo.getExpiresAt()).toEpochMilli();
            long remainingMillis = expiryEpochMilli - System.currentTimeMillis();
            if (remainingMillis > 0) {
                // Integer division halves the remaining milliseconds and then drops any sub-second
                // part. For example, 3601500 ms gives 1800750 ms, which becomes 1800 s.
                long targetSeconds = (remainingMillis / 2) / 1000L;
                return Math.max(Math.min(targetSeconds, maxIntervalSeconds), MIN_RENEW_INTERVAL_SECONDS);
            }
            // The token has already expired here, so the fixed 3600 s is used. Math.max(3600,
            // 1800) keeps it at 3600.
            return Math.max(defaultIntervalSeconds, MIN_RENEW_INTERVAL_SECONDS);
        } catch (Exception e) {
            log.error("Failed to parse token expiresAt: {}, use default renewal interval", tokenInfo.getExpiresAt());
            return Math.max(defaultIntervalSeconds, MIN_RENEW_INTERVAL_SECONDS);
        }
    }

    /**
     * Replaces any running timer with a fixed-delay timer whose first run and spacing both equal
     * delaySeconds. It records the interval and the expiry the interval was based on.
     */
    private void startRenewTimer(long delaySeconds) {
        if (isEmpty(tokenInfo)) {
            return;
        }
        if (renewFuture != null && !renewFuture.isDone()) {
            renewFuture.cancel(false);
        }
        // Storing a positive interval here is what makes scheduleRenewTask refuse to start a
        // second timer.
        this.renewIntervalSeconds = delaySeconds;
        this.lastRenewExpiresAt = tokenInfo.getExpiresAt();
        log.info("Start token renew task with interval {} seconds", renewIntervalSeconds);
        // Uses a fixed delay, so the next run is counted from the end of the previous run. A slow
        // renewal request therefore pushes later runs back instead of piling them up.
        renewFuture = renewScheduler.scheduleWithFixedDelay(() ->
                        ProgressManager.getInstance().run(new Task.Backgroundable(null,
                                SwingText.RENEW_SESSION, false, null) {
                            @Override
                            public void run(@NotNull final ProgressIndicator indicator) {
                                if (isEmpty(tokenInfo)) {
                                    return;
                                }
                                log.info("Start to renew token by renewScheduler.");
                                // renewToken can log out and set tokenInfo to null, which is why
                                // the check after it is repeated.
                                renewToken();
                                if (isEmpty(tokenInfo)) {
                                    return;
                                }
                                String currentExpiresAt = tokenInfo.getExpiresAt();
                                // When a renewal brought a new expiry, the interval is recomputed
                                // and the timer restarted. For example, if 1 hour remained (1800 s
                                // interval) and the new token lasts 3 hours, the next interval is
                                // 5400 s. The restart cancels this same future with cancel(false),
                                // so the current run still completes.
                                if (isNotBlank(currentExpiresAt) && !currentExpiresAt.equals(lastRenewExpiresAt)) {
                                    long newInterval = calculateRenewIntervalSeconds();
                                    if (newInterval > 0) {
                                        startRenewTimer(newInterval);
                                    } else {
                                        // If no interval can be computed, the new expiry is still
                                        // recorded so the next run does not try to reschedule for
                                        // the same value.
                                        lastRenewExpiresAt = currentExpiresAt;
                                    }
                                }
                            }
                        }),
                delaySeconds, delaySeconds, TimeUnit.SECONDS);
    }

    public static LoginService getInstance() {
        return INSTANCE;
    }

    /**
     * Dispose LoginService timers.
     */
    public void dispose() {
        // Cancels the renewal future and shuts down all three pools. The pools are final fields,
        // so once this runs they stay shut down for the life of the instance.
        log.info("Start to dispose LoginService timers.");
        if (renewFuture != null && !renewFuture.isDone()) {
            renewFuture.cancel(false);
        }
        renewFuture = null;
        shutdownScheduler(renewScheduler, "renewScheduler");
        shutdownScheduler(iamScheduler, "iamScheduler");
        shutdownScheduler(sessionScheduler, "sessionScheduler");
        log.info("LoginService timers disposed.");
    }

    /**
     * A null or already shut-down scheduler is skipped, so calling dispose twice does nothing the
     * second time. shutdownNow interrupts running tasks, and the wait for termination lasts at
     * most 5 s.
     */
    private void shutdownScheduler(ScheduledExecutorService scheduler, String name) {
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        scheduler.shutdownNow();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                log.info("{} did not terminate within 5 seconds.", name);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller of dispose can still see that its
            // thread was interrupted.
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * cancel login
     */
    public void cancelLogin() {
        // Clearing the flag makes the next polling tick's checkIsCancelLogin stop ticket polling.
        // Stopping the server ends the local callback listener.
        LoginService.getInstance().getIsLoggingIn().set(false);
        stopServer();
    }

    /**
     * stop web service
     */
    public void stopServer() {
        // server stays null until the first web login of a type other than THIRD creates one.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * User login operation, including AK/SK login and web login.
     *
     * @param loginType login type
     * @param sendMessageConsumer message function
     * @param currentProject current project
     */
    public void login(LoginType loginType, BiConsumer<Project, String> sendMessageConsumer, Project currentProject) {
        // If the user is already logged in, skip login and return directly
        if (isLogin) {
            return;
        }
        log.info("The loginType is: {}", loginType);
        // AK/SK logins use the keys stored earlier by setAkSk. Every other type goes through the
        // browser flow.
        if (loginType == LoginType.HUAWEI_AKSK) {
            loginWithCredential();
            return;
        }
        loginWithWebAccount(loginType, sendMessageConsumer, currentProject);
    }

    /**
     * set ak/sk
     *
     * @param accessKeyId ak
     * @param secretAccessKey sk
     */
    public void setAkSk(String accessKeyId, String secretAccessKey) {
        this.tempAk = accessKeyId;
        this.tempSk = secretAccessKey;
    }

    /**
     * User login operation, Web login method
     *
     * @param loginType login type
     * @param sendMessageConsumer message function
     * @param currentProject current project
     */
    private void loginWithWebAccount(LoginType loginType, BiConsumer<Project, String> sendMessageConsumer,
                                     Project currentProject) {
        // HCS builds require the privacy statement to be accepted. Publishing an empty UserInfo
        // lets listeners leave any waiting state and show a logged-out view.
        if (IS_PLUGIN_HCS && !PrivacyStatementService.getInstance().isAgreeStatement()) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User not agree with PrivacyStatement, login canceled, the empty user information has been sent.");
            return;
        }
        // 32 bytes of seed, encoded as URL-safe base64 without padding, give a 43-character ticket
        // that can sit in a URL without escaping.
        String ticket = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(new SecureRandom().generateSeed(32));

        LocalAuthServer localAuthServer = LocalAuthServer.getInstance();
        try {
            // The context carries the PKCE pair. getLoginUrl puts its challenge into the URL, and
            // loginByCode sends the same context back when exchanging the code.
            LoginContext loginContext = localAuthServer.initLoginContext();
            isLoggingIn.set(true);
            // THIRD logins run no local server: the page URL is built from the ticket alone, and
            // polling starts immediately with an empty secret.
            if (LoginType.THIRD.equals(loginType)) {
                openWebLoginPage(ticket, "", 0, loginType, loginContext);
                getUserInfoByTicket(ticket, "", loginType);
            } else {
                // Other types start a local HTTP server first, so its URL and port can be put into
                // the login page as the callback target.
                server = new LocalHttpServer();
                openWebLoginPage(ticket, server.getUrl(), server.getPort(), loginType, loginContext);
                server.init((secret, code, consumer, project) -> {
                    if (isNotBlank(code)) {
                        log.info("login server init loginByCode");
                        loginByCode(loginContext, "http://127.0.0.1:" + server.getPort(), code, loginType,
                                sendMessageConsumer, currentProject);
                    } else if (isNotBlank(secret)) {
                        log.info("login server init getUserInfoByTicket");
                        getUserInfoByTicket(ticket, secret, loginType);
                    }
                    server.stop();
                }, sendMessageConsumer, currentProject);
            }
        } catch (Exception exception) {
            // Exceptions thrown while setting up the context or server, or by the browser launch,
            // are only logged here and are not rethrown.
            log.error("[EXCEPTION] {}, Login failed, ",
                    "Failed to open the login page. Check the default browser and try again.", exception);
        }
    }

    /**
     * Login by authorization code obtained from local auth server callback.
     *
     * @param loginContext    the login context containing PKCE parameters
     * @param serverBaseUrl   the base URL of the local auth server
     * @param code            the authorization code from the local auth server callback
     * @param loginType       the login type
     * @param sendMessageConsumer the message consumer for displaying login errors
     * @param currentProject  the current IntelliJ Project
     */
    private void loginByCode(LoginContext loginContext, String serverBaseUrl, String code, LoginType loginType,
                             BiConsumer<Project, String> sendMessageConsumer, Project currentProject) {
        try {
            // Exchanges the authorization code and PKCE context for a TokenResponse. The user
            // identity is then resolved from its refresh token.
            TokenResponse tokenResponse = this.apiService
                    .getTokenByAuthenticationCode(code, loginContext, serverBaseUrl);
            // Records WEB as the saved login type whatever loginType was passed; executeLoginTask
            // below also receives WEB.
            ToolkitLoginState.getInstance().setLoginType(LoginType.WEB);
            final UserLoginInfo userInfo = transferTokenResponseToUserInfo(tokenResponse, LoginType.WEB);
            userInfo.setLoginContext(loginContext);
            this.domainId = userInfo.getDomainId();

            UserLoginInfo updatedUserInfo = new UserLoginInfo();
            copyUserInfo(userInfo, updatedUserInfo);
            updatedUserInfo.setDomainId(userInfo.getDomainId());
            log.debug("DomainId persisted to both globalState and localStorage");

            // A second exchange uses the first refresh token. The stored session takes its
            // credentials, expiry and refresh token from this refreshed response, and its user
            // name, id and domain from the first response.
            TokenResponse refreshTokenRes = this.apiService
                    .refreshToken(loginContext, userInfo.getRefreshToken());

            this.tokenInfo = new TokenInfo();
            this.tokenInfo.setSecurityToken(refreshTokenRes.getCredentials().getSecurityToken());
            this.tokenInfo.setAccess(refreshTokenRes.getCredentials().getAccessKeyId());
            this.tokenInfo.setSecret(refreshTokenRes.getCredentials().getSecretAccessKey());
            this.tokenInfo.setExpiresAt(refreshTokenRes.getCredentials().getExpiration());
            this.tokenInfo.setLoginContext(loginContext);
            this.tokenInfo.setRefreshToken(refreshTokenRes.getRefreshToken());
            this.tokenInfo.setUserName(userInfo.getName());
            this.tokenInfo.setUserId(userInfo.getId());
            this.tokenInfo.setDomainId(userInfo.getDomainId());
            // apiService builds the credential object from the refreshed credentials, and
            // LoginTask later receives it as part of tokenInfo.
            this.tokenInfo.setCredential(this.apiService.getCredential(refreshTokenRes.getCredentials()));
            executeLoginTask(LoginType.WEB);

        } catch (Exception e) {
            log.debug("Failed to persist domainId to localStorage: {}", e.getMessage());
            // A failure in either exchange or in identity lookup clears the in-progress flag and
            // publishes an empty user, so listeners leave the logging-in state.
            isLoggingIn.set(false);
            loginInfoReplaySubject.onNext(new UserInfo());
            // A connection failure whose exception text is exactly the class name, meaning it
            // has no message, is reported through the message function as an empty message. Every
            // other failure is shown as a login failure notification.
            if ("java.net.ConnectException".equals(String.valueOf(e))) {
                sendMessageConsumer.accept(currentProject, "");
            } else {
                CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
            }
        }
    }

    /**
     * Transfer token response to user login info.
     *
     * @param tokenResponse the token response from OAuth token exchange
     * @param loginType the login type
     * @return user login info
     */
    private UserLoginInfo transferTokenResponseToUserInfo(TokenResponse tokenResponse, LoginType loginType)
        throws Exception {
        UserLoginInfo userInfo = new UserLoginInfo();

        // Tries to read the identity from the refresh token without a network call. Only when that
        // yields null does it ask the API using the returned credentials.
        IIDEntity identity = tryToResolveUserInfoFromRefreshToken(tokenResponse.getRefreshToken());

        // Fallback to IIDApi if JWT parsing failed
        if (identity == null) {
            identity = apiService.getUserInfo(tokenResponse.getCredentials());
        }

        // Populate userInfo from IIDEntity
        userInfo.setDomainId(identity.getAccountId());
        userInfo.setId(identity.getPrincipalId());
        // Example: an URN ending in ":user:alice" gives the name "alice".
        userInfo.setName(extractUserName(identity.getPrincipalUrn()));
        userInfo.setLoginType(loginType);
        userInfo.setAccessKeyId(tokenResponse.getCredentials().getAccessKeyId());
        userInfo.setSecretAccessKey(tokenResponse.getCredentials().getSecretAccessKey());
        userInfo.setAccessToken(tokenResponse.getCredentials().getSecurityToken());
        userInfo.setExpiresAt(tokenResponse.getCredentials().getExpiration());
        userInfo.setRefreshToken(tokenResponse.getRefreshToken());

        return userInfo;
    }

    /**
     * Splits the token on dots and base64-decodes the second segment as JSON. It then takes the
     * user_profile string from that JSON, base64-decodes it and maps it to IIDEntity. Any failure
     * returns null: fewer than two segments, invalid base64, a missing claim or a failed
     * conversion.
     */
    private IIDEntity tryToResolveUserInfoFromRefreshToken(String refreshToken) {
        try {
            String[] parts = refreshToken.split("\\.");
            if (parts.length < 2) {
                return null;
            }

            String payload = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // If the conversion result is empty, get() throws, and the catch block turns that into
            // null.
            Map<String, Object> payloadMap = CommonUtil.covertToBean(payload, Map.class).get();
            String userProfileBase64 = (String) payloadMap.get("user_profile");
            String userProfileJson = new String(Base64.getDecoder().decode(userProfileBase64),
                StandardCharsets.UTF_8);
            return CommonUtil.covertToBean(userProfileJson, IIDEntity.class).get();
        } catch (Exception e) {
            // JWT parsing failed, will fallback to IIDApi
            return null;
        }
    }

    /**
     * Returns the text after the last colon. A null URN gives "". A URN with no colon, or one
     * ending in a colon such as "a:b:", is returned unchanged because there is nothing after the
     * colon to take.
     */
    private String extractUserName(String principalUrn) {
        if (principalUrn == null) {
            return "";
        }
        // Extract username from urn format: urn:iam::<accountId>:user:<userName>
        int lastIndex = principalUrn.lastIndexOf(':');
        if (lastIndex >= 0 && lastIndex < principalUrn.length() - 1) {
            return principalUrn.substring(lastIndex + 1);
        }
        return principalUrn;
    }

    /**
     * Copy user info object.
     *
     * @param source the source user info
     * @param target the target user info
     */
    private void copyUserInfo(UserLoginInfo source, UserLoginInfo target) {
        // Copies field by field, including the shared LoginContext reference.
        target.setDomainId(source.getDomainId());
        target.setId(source.getId());
        target.setName(source.getName());
        target.setLoginType(source.getLoginType());
        target.setAccessKeyId(source.getAccessKeyId());
        target.setSecretAccessKey(source.getSecretAccessKey());
        target.setAccessToken(source.getAccessToken());
        target.setExpiresAt(source.getExpiresAt());
        target.setRefreshToken(source.getRefreshToken());
        target.setLoginContext(source.getLoginContext());
        target.setDomainId(source.getDomainId());
    }

    /**
     * user ticket to get user information
     *
     * @param ticketId ticketId
     * @param secret secret
     * @param loginType loginType
     */
    @SneakyThrows(Exception.class)
    private void getUserInfoByTicket(String ticketId, String secret, LoginType loginType) {
        // Do not do polling and login when it cannot be logged in
        if (!isLoggingIn.get()) {
            return;
        }

        // isLastGetTokenRunning is true, indicating that the previous task has not been executed, and a new task
        // will not be created
        AtomicInteger loopCount = new AtomicInteger(0);
        // Each call gets its own scheduler. It is shut down when a token arrives, on cancellation
        // while no token is held, or by the timeout task.
        final ScheduledExecutorService loginScheduler = Executors.newScheduledThreadPool(POOL_SIZE);
        // Each tick only passes the request to a background progress task. That is why
        // isLastGetTokenRunning, not the scheduler, prevents two rounds from overlapping.
        ScheduledFuture<?> future = loginScheduler.scheduleWithFixedDelay(() -> {
            // Skip this round if the login was canceled or the previous polling task is still running
            if (checkIsCancelLogin(loopCount.get(), loginScheduler) || isLastGetTokenRunning.get()) {
                return;
            }
            ProgressManager.getInstance().run(new Task.Backgroundable(null, SwingText.CHECK_LOGIN, false, null) {
                @Override
                public void run(@NotNull final ProgressIndicator indicator) {
                    getSessionWithScheduledTask(loginScheduler, loopCount, ticketId, secret, loginType);
                }
            });
        }, TICKET_INTERVAL_SECONDS, TICKET_INTERVAL_SECONDS, TimeUnit.SECONDS);
        // Automatically stop when the waiting time exceeds 120s
        loginScheduler.schedule(() -> {
            // Runs 120 s after polling starts. cancel(true) interrupts a round in progress, and
            // executeEndTask reports a timeout only if no token was obtained.
            if (!future.isDone()) {
                future.cancel(true);
                executeEndTask(loginScheduler);
                // Reset here because an interrupted round may never reach its own reset, and a
                // stuck flag would make later polling skip every tick.
                isLastGetTokenRunning.set(false);
            }
        }, LOOP_COUNT, TimeUnit.SECONDS);
    }

    /**
     * Get session with scheduled task.
     *
     * @param loginScheduler the login scheduler.
     * @param loopCount the loop count.
     * @param ticketId the ticket id.
     * @param secret the secret.
     * @param loginType the login type.
     */
    @SneakyThrows(Exception.class)
    private void getSessionWithScheduledTask(ScheduledExecutorService loginScheduler, AtomicInteger loopCount,
                                             String ticketId, String secret, LoginType loginType) {
        // Marked as running before the cancel check. checkIsCancelLogin resets the flag itself
        // when it stops polling.
        isLastGetTokenRunning.set(true);
        if (checkIsCancelLogin(loopCount.get(), loginScheduler)) {
            return;
        }
        // THIRD logins poll with the ticket alone; the others also send the secret from the
        // callback. An empty result means the login is not complete yet, and the next tick tries
        // again.
        tokenInfo = loginType == LoginType.THIRD
                ? ApiService.getInstance().getTokenByThird(ticketId)
                : ApiService.getInstance().getTokenByTicket(ticketId, secret);
        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            log.info("Token obtained successfully.");
            // By default shutdown cancels the periodic tick. When the 120 s task later runs, it
            // finds the future done and does nothing.
            loginScheduler.shutdown();
            executeLoginTask(loginType);
        }
        isLastGetTokenRunning.set(false);
    }

    /**
     * Returns true once isLoggingIn has been cleared, whether by cancelLogin or by a finished
     * login. The scheduler is stopped and LOGIN_CANCELED shown only when no token is held and the
     * loop count is below LOOP_COUNT. Otherwise the caller just skips the tick.
     */
    private boolean checkIsCancelLogin(int loopCount, ScheduledExecutorService loginScheduler) {
        if (!isLoggingIn.get()) {
            if (isEmpty(tokenInfo) && loopCount < LOOP_COUNT) {
                loginScheduler.shutdown();
                CommonNotification.showInformationMessage(SwingText.LOGIN_CANCELED);
            }
            isLastGetTokenRunning.set(false);
            return true;
        }
        return false;
    }

    /**
     * Always stops the polling scheduler. An empty user and the timeout notice are sent only when
     * no token arrived within the 120 s.
     */
    private void executeEndTask(ScheduledExecutorService loginScheduler) {
        loginScheduler.shutdown();
        if (isEmpty(tokenInfo)) {
            loginInfoReplaySubject.onNext(new UserInfo());
            CommonNotification.showErrorMessage(SwingText.HC_LOGIN_TIME_OUT);
            log.info("Log in time out, the empty user information has been sent.");
        }
    }

    /**
     * Runs LoginTask over the current tokenInfo. On success it saves the login type, builds
     * GlobalCredentials from the AK, SK and security token, and stores tokenInfo as JSON through
     * TokenHelper. On failure it clears the type, the credentials and the token.
     */
    private void executeLoginTask(LoginType loginType) {
        new LoginTask(loginType, userInfo -> {
            if (userInfo.isLogin()) {
                ToolkitLoginState.getInstance().setLoginType(loginType);
                globalCredential = new GlobalCredentials().withSecurityToken(tokenInfo.getSecurityToken())
                        .withAk(tokenInfo.getAccess())
                        .withSk(tokenInfo.getSecret());
                TokenHelper.saveToken(CommonUtil.writeValueAsString(tokenInfo));
            } else {
                ToolkitLoginState.getInstance().setLoginType(null);
                globalCredential = null;
                tokenInfo = null;
            }
            isLoggingIn.set(false);
            // The flag is cleared before publishing, so listeners never see a finished result
            // while a login still looks in progress. A logged-in value starts renewal through the
            // constructor's subscriber.
            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} manually logs in successfully, and the user information has been sent.",
                    userInfo.getUserName());
        }, tokenInfo).run();
    }

    /**
     * renew token
     */
    private boolean renewToken() {
        // Returns true only when the server issued new credentials. With no token it logs out;
        // SNAP_ENGINE sessions are not renewed. If renewal fails and checkShouldLogOut is true,
        // the token is dropped and the user logged out; if it fails otherwise, the old token is
        // kept and false is returned. On success the token, credentials and published user are
        // refreshed and the token is saved.
        boolean isRefreshSuccess = false;
        if (isEmpty(tokenInfo)) {
            log.info("Failed to automatically refresh the token, user logged out");
            logout();
            return false;
        }
        // SNAP_ENGINE sessions are left as they are; no renewal request is sent for them.
        if (LoginType.SNAP_ENGINE.equals(ToolkitLoginState.getInstance().getLoginType())) {
            return false;
        }
        TokenInfo newToken = ApiService.getInstance().renewToken(tokenInfo);
        if (isEmpty(newToken)) {
            log.info("Renew token failed, the old token will expired at {}", tokenInfo.getExpiresAt());
        }
        if (isEmpty(newToken) && CommonUtil.checkShouldLogOut(tokenInfo)) {
            log.info("Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 hour.",
                    tokenInfo.getExpiresAt(), CommonUtil.getCurrentTimeStr());
            // newToken is empty in this branch, so tokenInfo becomes empty and the check below
            // notifies the user and logs out.
            tokenInfo = newToken;
        } else if (isNotEmpty(newToken) && isNotEmpty(newToken.getCredential())) {
            isRefreshSuccess = true;
            // New values are copied into the existing object instead of replacing it, so the user
            // name, user id, domain id and login context from login are kept.
            tokenInfo.setCredential(newToken.getCredential());
            tokenInfo.setRefreshToken(newToken.getRefreshToken());
            tokenInfo.setAccess(newToken.getAccess());
            tokenInfo.setSecret(newToken.getSecret());
            tokenInfo.setSecurityToken(newToken.getSecurityToken());
            tokenInfo.setExpiresAt(newToken.getExpiresAt());
            log.info("Renew token succeeded, the new token will expire at {}", tokenInfo.getExpiresAt());
            UserInfo userInfo = UserInfo.builder().login(true).userName(ObjectUtils.isNotEmpty(tokenInfo) ?
                    tokenInfo.getUserName() :
                    "").id(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserId() : "").build();
            globalCredential = new GlobalCredentials().withSecurityToken(tokenInfo.getSecurityToken())
                    .withAk(tokenInfo.getAccess())
                    .withSk(tokenInfo.getSecret());
            // Republishes the logged-in user so listeners pick up the new credentials.
            // scheduleRenewTask returns early because an interval is already set.
            loginInfoReplaySubject.onNext(userInfo);
        }
        if (isEmpty(tokenInfo)) {
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the token, user logged out");
            logout();
            return false;
        }
        if (isRefreshSuccess) {
            log.info("The token is automatically updated successfully.");
            // The token is saved and the session record sent only after a successful renewal,
            // never after a kept or dropped token.
            TokenHelper.saveToken(CommonUtil.writeValueAsString(tokenInfo));
            ApiService.getInstance().sendSessionManageRecored();
            return true;
        }
        return false;
    }

    /**
     * Renew the token of the IAM type.
     */
    private void renewIamToken(String token) {
        // Parses the response body into a TokenInfo. Unlike renewToken, a usable result replaces
        // tokenInfo entirely. A failed parse drops the token only when checkShouldLogOut says so;
        // otherwise the old token is kept.
        HttpResponse response = ApiService.getInstance().renewIamToken(token);
        TokenInfo newToken = CommonUtil.covertToBean(response.getBodyAsString(), TokenInfo.class).orElse(null);
        if (isEmpty(newToken)) {
            log.info("Renew iam token failed, the old token will expired at {}", tokenInfo.getExpiresAt());
        }
        if (isEmpty(newToken) && CommonUtil.checkShouldLogOut(tokenInfo)) {
            log.info("IAM Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 hour.",
                    tokenInfo.getExpiresAt(), CommonUtil.getCurrentTimeStr());
            tokenInfo = newToken;
        } else if (isNotEmpty(newToken) && isNotEmpty(newToken.getCredential())) {
            tokenInfo = newToken;
            ApiService.getInstance().sendSessionManageRecored();
        }
        if (isEmpty(tokenInfo)) {
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the iam token, user logged out");
            logout();
        }
    }

    /**
     * Automatic login
     */
    public void autoLogin() {
        // Does nothing while a login is running or a user is signed in, so repeated startup calls
        // cannot start two logins.
        if (isLoggingIn.get() || isLogin) {
            return;
        }
        // Publishes a logged-out value first, so subscribers start from a known state before any
        // automatic login result arrives.
        loginInfoReplaySubject.onNext(new UserInfo());
        // Loads the saved keys into memory so the AK/SK path below finds them through getTempAk
        // and getTempSk.
        setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
        LoginType loginType = ToolkitLoginState.getInstance().getLoginType();
        log.info("Start auto login with the way of {}", loginType);
        if (isEmpty(loginType)) {
            return;
        }
        // If the function is used alone and the loginType is not the third party, terminate the automatic login operation
        if (IS_PLUGIN_THIRD && (loginType != LoginType.THIRD)) {
            log.info("used other kind of toolkit, clear login type: {}", loginType.getPlatformName());
            ToolkitLoginState.getInstance().setLoginType(null);
            return;
        }

        if (loginType == LoginType.HUAWEI_AKSK) {
            log.info("Using AK/SK for Automatic Login.");
            loginWithCredential();
            return;
        }
        if (loginType == LoginType.HUAWEI_IAM) {
            log.info("Using IAM type for Automatic Login.");
            loginWithIam(false);
            return;
        }

        // Restore the saved token information
        tokenInfo = CommonUtil.covertToBean(TokenHelper.getToken(), TokenInfo.class).orElse(null);

        // Get user information with token
        if (!isEmpty(tokenInfo) && !isAnyEmpty(tokenInfo.getSecurityToken(),
                tokenInfo.getAccess(), tokenInfo.getSecret())) {
            // Renewal runs before LoginTask, so LoginTask checks the refreshed credentials. If
            // renewal fails but the token is not near expiry, the saved token is used as it is.
            renewToken();
            new LoginTask(loginType, userInfo -> {
                // Credentials are built only when LoginTask reports a login and a token is still
                // held; otherwise they are cleared.
                globalCredential = userInfo.isLogin() && !isEmpty(tokenInfo) ? new GlobalCredentials()
                        .withSecurityToken(tokenInfo.getSecurityToken())
                        .withAk(tokenInfo.getAccess())
                        .withSk(tokenInfo.getSecret()) : null;

                // Wait one second before sending the user information
                if (IS_PLUGIN_HCS) {
                    LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                }
                loginInfoReplaySubject.onNext(userInfo);
                log.info("The user information has been sent.", userInfo.getUserName());
            }, tokenInfo).run();
            return;
        }
        log.info("The tokenInfo is empty, stop auto login.");
        // Reached when no token was saved, or when the saved token lacks its security token, AK or
        // SK.
        CommonNotification.showInformationMessage(SwingText.CAN_NOT_GET_PASSWORD_TIP);
    }

    /**
     * Refresh expired login token
     * @return boolean  Whether the refresh is successful.
     */
    public boolean refreshExpiredLoginToken() {
        // Acts only after the token has expired. It returns false when the expiry is missing or
        // unparseable, or while the current time is before it. Example: with expiry 10:00Z and a
        // current time of 10:05Z, renewal runs. The result reports only renewToken, even when an
        // IAM re-login also starts.
        try {
            // Takes a snapshot of the volatile field, so every check below reads the same object.
            final TokenInfo tokenInfo = getTokenInfo();
            long now = System.currentTimeMillis();
            if (isEmpty(tokenInfo) || StringUtils.isEmpty(tokenInfo.getExpiresAt())) {
                log.info("refresh expired login token is empty");
                return false;
            }
            long expiresAt;
            try {
                expiresAt = Instant.parse(tokenInfo.getExpiresAt()).toEpochMilli();
            } catch (Exception ex) {
                log.info("refresh expired login token error {}", tokenInfo.getExpiresAt());
                return false;
            }
            if (now < expiresAt) {
                return false;
            }
            log.info("refresh expired login token");
            boolean renewTokenSuccess = renewToken();
            LoginType loginType = ToolkitLoginState.getInstance().getLoginType();
            if (!IS_PLUGIN_HCS && loginType == LoginType.HUAWEI_IAM) {
                loginWithIam(true);
            }
            return renewTokenSuccess;
        } catch (Exception e) {
            log.error("refresh expired login token failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * open web page login
     *
     * @param ticketId ticketId
     * @param authCallbackUrl authCallbackUrl
     * @param port port
     * @param loginType loginType
     * @param loginContext loginContext
     */
    private void openWebLoginPage(String ticketId, String authCallbackUrl, int port, LoginType loginType,
                                  LoginContext loginContext) {
        try {
            // The IDE's browser launcher: java.awt.Desktop throws where there is no desktop (headless).
            BrowserUtil.browse(new URI(getLoginUrl(ticketId, authCallbackUrl, port, loginType, loginContext)));
        } catch (URISyntaxException exception) {
            isLoggingIn.set(false);
            loginInfoReplaySubject.onNext(new UserInfo());
            CommonNotification.showErrorMessage(
                    "Failed to open the login page. Check the default browser and try again.");
            log.error("[EXCEPTION] {}, Open web page switch error, ",
                    "Failed to open the login page. Check the default browser and try again.", exception);
        }
    }

    /**
     * Obtain the address after the login API jump.
     *
     * @param ticketId ticketId
     * @param authCallbackUrl authCallbackUrl
     * @param port port
     * @param loginType loginType
     * @param loginContext loginContext
     * @return login url
     */
    private String getLoginUrl(String ticketId, String authCallbackUrl, int port, LoginType loginType,
                               LoginContext loginContext) {
        // THIRD logins fill their URL template with the ticket alone; no PKCE or locale values are
        // used.
        if (loginType == LoginType.THIRD) {
            return String.format(THIRD_LOGIN_URL, ticketId);
        }

        String theme = "";
        // Example: a locale tag of "zh-CN" becomes "zh-cn". Locale.ROOT keeps the lowercasing
        // independent of the user's default locale.
        String locale = I18nService.getInstance().getLocale().toLanguageTag().toLowerCase(Locale.ROOT);

        String uriScheme = "";

        // ClientId, an unique identifier for an IDE solution of a product.
        // It is used to identify where the authorization request is sent from.
        String clientId = "JetBrains";

        String portStr = String.valueOf(port);
        PKCEPair pkcePair = loginContext.getPkcePair();
        String codeChallenge = pkcePair.getCodeChallenge();
        String codeChallengeMethod = pkcePair.getCodeChallengeMethod();

        // A fresh random value for each URL. It is not stored here.
        String state = UUID.randomUUID().toString();

        // HCS Desktop
        if (IS_PLUGIN_HCS) {
            // HCS builds fill the site template with the ticket, an "idea" or other marker chosen
            // by login type, and the locale. Types other than HUAWEI are URL-encoded into the
            // second template, with spaces as %20: URLEncoder writes spaces as + and writes a
            // literal + as %2B, so only former spaces are changed.
            String loginUrl = String.format(ConfigUtils.getPropertyBySite(HUAWEI_LOGIN_REDIRECT_HOST),
                    ticketId,
                    loginType == LoginType.HUAWEI ? "idea" : "csdn",
                    I18nService.getInstance().getLocale().toLanguageTag().toLowerCase(Locale.ROOT));
            return loginType == LoginType.HUAWEI
                    ? loginUrl
                    : String.format(CSDN_LOGIN_REDIRECT_HOST, URLEncoder.encode(loginUrl, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        // Twelve positional arguments whose order must match the %s placeholders of the site's
        // configured template. An empty theme or URI scheme still takes up a position.
        return String.format(ConfigUtils.getPropertyBySite(HUAWEI_LOGIN_REDIRECT_HOST),
                theme,
                locale,
                uriScheme,
                clientId,
                portStr,
                codeChallenge,
                codeChallengeMethod,
                ticketId,
                authCallbackUrl,
                "snap_jetbrains",
                PLUGIN_VERSION,
                state);
    }

    /**
     * Login with credential.
     */
    private void loginWithCredential() {
        // 1. For HCS users, the AK/SK must not be empty
        if (IS_PLUGIN_HCS && StringUtils.isAnyBlank(getTempAk(), getTempSk())) {
            LoginNotification.showResetAkSkMessage("The AK/SK is empty.");
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("The AK/SK is empty, login canceled, the empty user information has been sent.");
            return;
        }
        // 2. Hcs privacy check, unchecked directly returns, terminate subsequent logic
        if (IS_PLUGIN_HCS && !PrivacyStatementService.getInstance().isAgreeStatement()) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User not agree with PrivacyStatement, login canceled, the empty user information has been sent.");
            return;
        }
        // From here the login counts as in progress. The callback clears the flag, publishes the
        // result and resets the login type. It sets HUAWEI_AKSK back only after a successful login
        // with stored keys present, so autoLogin can use AK/SK again later.
        isLoggingIn.set(true);
        new LoginTask(LoginType.HUAWEI_AKSK, userInfo -> {
            isLoggingIn.set(false);
            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} logs in successfully with AK/SK, and the user information has been sent.",
                    userInfo.getUserName());
            ToolkitLoginState.getInstance().setLoginType(null);
            if (!userInfo.isLogin()) {
                globalCredential = null;
                return;
            }
            // Built from the in-memory keys only, with no security token, unlike the web and
            // ticket logins.
            globalCredential = new GlobalCredentials().withAk(getTempAk()).withSk(getTempSk());
            if (!AkSkHelper.checkAkSkIsEmpty()) {
                ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI_AKSK);
            }
        }).run();
    }

    /**
     * logout
     */
    public void logout() {
        // clean login type and ak_sk
        ToolkitLoginState.getInstance().setLoginType(null);
        setAkSk("", "");
        // clean user token
        TokenHelper.saveToken("");
        // The constructor's subscription counts as an observer. take(1) receives the replayed last
        // value at once; if that user was logged in, the status is reported and LogoutTask clears
        // the session and publishes an empty user.
        if (loginInfoReplaySubject.hasObservers()) {
            loginInfoReplaySubject.take(1).subscribe(userInfo -> {
                if (userInfo.isLogin()) {
                    // Change the status to log off and report it to get the status of other devices
                    ApiService.getInstance().getDeviceInfo().put("status", 1);
                    // push logout status
                    ApiService.getInstance().sendSessionManageRecored();
                    new LogoutTask().run();
                }
            });
        }
    }

    /**
     * Iam login.
     *
     * @param isRenew is renew.
     */
    public void loginWithIam(boolean isRenew) {
        // If any IAM login information is missing, send empty user information and stop.
        if (StringUtils.isAnyBlank(
                IamLoginHelper.getTenantName(),
                IamLoginHelper.getUsername(),
                IamLoginHelper.getPassword())) {
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("The login info is empty, login canceled, the empty user information has been sent.");
            return;
        }
        // The callback saves HUAWEI_IAM as the login type whether or not login succeeded, so the
        // hourly timer and autoLogin keep choosing IAM. It clears globalCredential only on
        // failure.
        isLoggingIn.set(true);
        new IamLoginTask(isRenew, userInfo -> {
            isLoggingIn.set(false);
            loginInfoReplaySubject.onNext(userInfo);
            log.info("User {} logs in successfully with IAM account, and the user information has been sent.",
                    userInfo.getUserName());
            ToolkitLoginState.getInstance().setLoginType(LoginType.HUAWEI_IAM);
            if (!userInfo.isLogin()) {
                globalCredential = null;
            }
        }).run();
    }

    /**
     * Exposes the subject itself, so callers can both subscribe to state changes and publish into
     * it.
     */
    public ReplaySubject<LoginInfo> getLoginInfo() {
        return loginInfoReplaySubject;
    }

    public GlobalCredentials getGlobalCredential() {
        return globalCredential;
    }

    /**
     * Returns the shared flag itself; cancelLogin clears it through this getter.
     */
    public AtomicBoolean getIsLoggingIn() {
        return isLoggingIn;
    }

    public LocalHttpServer getServer() {
        return server;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public String getTempAk() {
        return tempAk;
    }

    public String getTempSk() {
        return tempSk;
    }

    /**
     * Asynchronous logout class.
     *
     */
    private class LogoutTask extends BackgroundThreadHelper {
        /**
         * Captured from the last published user before the empty user replaces it, so the farewell
         * notice can name the user.
         */
        private String userName;

        @SneakyThrows(Exception.class)
        @Override
        protected void runInBackground() {
            // The replay runs during subscribe, before the next line publishes the empty user, so
            // it reads the user who is logging out.
            loginInfoReplaySubject.take(1).subscribe(userInfo -> {
                userName = userInfo.getUserName();
            });
            loginInfoReplaySubject.onNext(new UserInfo());
            log.info("User {} Logout, the empty user information has been sent.", userName);
            tokenInfo = null;
            globalCredential = null;
            // Back to 0 so that the next login's scheduleRenewTask starts a fresh timer instead of
            // returning early.
            renewIntervalSeconds = 0;
            lastRenewExpiresAt = null;
            if (renewFuture != null && !renewFuture.isDone()) {
                renewFuture.cancel(false);
            }
            renewFuture = null;
        }

        @Override
        protected void runInUi() {
            if (StringUtils.isBlank(userName)) {
                return;
            }
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_BYE + " " + userName);
        }

    }

    /**
     * Iam login task.
     *
     */
    private class IamLoginTask extends ProgressThreadHelper {
        private boolean isRenew;
        private UserInfo userInfo;
        private final Consumer<UserInfo> consumer;

        /**
         * Instantiates a new IAM login task.
         *
         * @param isRenew whether this login renews an existing session
         * @param consumer the consumer
         */
        public IamLoginTask(boolean isRenew, final Consumer<UserInfo> consumer) {
            this.isRenew = isRenew;
            this.consumer = consumer;
        }

        @Override
        protected String getTitle() {
            return SwingText.CHECK_LOGIN;
        }

        @Nullable
        @Override
        protected Project getProject() {
            return null;
        }

        @Override
        protected void runInBackground(final ProgressIndicator indicator) {
            log.info("Start to obtain user token");
            // An empty response, or a token without a user, leaves userInfo logged out and clears
            // tokenInfo, so runInUi reports a failure.
            HttpResponse resp = ApiService.getInstance().getLoginUserToken();
            if (isEmpty(resp)) {
                log.info("Get Login User Token fail");
                userInfo = new UserInfo();
                tokenInfo = null;
                return;
            }
            KeystoneCreateUserTokenByPasswordResponse keystoneCreateUserTokenByPasswordResponse =
                    getKeystoneCreateUserTokenByPasswordResponse(resp);
            // Each of these checks must pass before the user and domain getters below are called
            // on the token.
            if (isEmpty(keystoneCreateUserTokenByPasswordResponse.getToken())
                    || isEmpty(keystoneCreateUserTokenByPasswordResponse.getToken().getUser())) {
                log.info("Invalid Token.");
                userInfo = new UserInfo();
                tokenInfo = null;
                return;
            }
            // Fills tokenInfo from the subject token before userInfo is built. The renewal can
            // itself log out when no usable token comes back.
            LoginService.this.renewIamToken(keystoneCreateUserTokenByPasswordResponse.getXSubjectToken());
            userInfo = UserInfo.builder()
                    .id(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getId())
                    .userName(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getName())
                    .domainName(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getDomain().getName())
                    .domainId(keystoneCreateUserTokenByPasswordResponse.getToken().getUser().getDomain().getId())
                    .login(true)
                    .build();
        }

        @Override
        protected void runInUi() {
            // Three outcomes: not logged in or no name shows a failure; logged in without an id
            // shows a warning, except during renewal; otherwise a welcome. The consumer runs in
            // every case.
            if (!userInfo.isLogin() || StringUtils.isBlank(userInfo.getUserName())) {
                log.info("Failed to login!");
                CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
            } else if (StringUtils.isEmpty(userInfo.getId())) {
                log.info("Success to login: {}", userInfo.getUserName());
                if (!isRenew) {
                    LoginNotification.showUnauthorizedWarningMessage(
                        SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
                }
            } else {
                log.info("Login Succeed!");
                CommonNotification.showInformationMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
            }
            // Runs after the notification. This is where the result is published and the login
            // type saved.
            consumer.accept(userInfo);
        }
    }

}
