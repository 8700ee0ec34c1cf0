/*
 * Manages one login session with an HCS identity service for the IDE plugin. It gets a user token
 * in one of two ways: by posting the tenant, username and password, or by re-checking a token read
 * from a local XML file. Unless the build targets an HCS site or single sign-on is used, it then
 * trades that token for a temporary AK/SK credential. login, loginWithSingleSignOn and autoLogin
 * all hand the work to the inner HcsLoginTask, while a scheduler started in the constructor renews
 * the token and credential every ten minutes. The token, its header value, the credential, the
 * last HTTP status and the in-progress flag are shared mutable fields of the singleton, cleared
 * again by resetLoginStatus.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.HcsLoginInfo;
import com.huawei.toolkit.bean.PsbcUserInfo;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.helper.ProgressThreadHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenResponse;
import com.huaweicloud.sdk.iam.v3.model.Credential;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;
import com.huaweicloud.sdk.iam.v3.model.TokenRole;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The HCS service for login
 *
 */
public class HcsService {
    private static final Logger log = LoggerFactory.getLogger(HcsService.class);
    /**
     * Created eagerly, so constructing it starts the renewal scheduler as soon as the class is
     * initialized.
     */
    private static final HcsService INSTANCE = new HcsService();
    /**
     * A token whose roles contain this name, compared ignoring case, is refused by
     * isManageAccount.
     */
    private static final String MANAGE_ROLE_NAME = "op_gated_mo_bss_admin";
    /**
     * With the ^ anchor, find() only tests the start of the tenant name: "op_svc_x" matches but
     * "my_op_svc" does not.
     */
    private final Pattern OP_SVC_PATTERN = Pattern.compile("^op_svc_.*");
    /**
     * Value of the token response's X-Subject-Token; it is sent as X-Auth-Token when the
     * credential is requested after login.
     */
    private String authToken;
    /**
     * Last accepted token response; the scheduler only renews while this is non-empty, and
     * renewToken checks its expiry before logging out.
     */
    private KeystoneCreateUserTokenByPasswordResponse token;
    /**
     * A non-empty credential makes login and autoLogin return at once, as the user is treated as
     * already logged in.
     */
    private Credential credential;
    /**
     * Set at the start of the background phase and cleared when the UI phase ends or the task is
     * cancelled; login and autoLogin do nothing while it is set.
     */
    private AtomicBoolean isLoggingIn = new AtomicBoolean(false);
    /**
     * Status of the last response checked by isValidResponse, or 0 when there was none;
     * getErrorMsg uses it to tell a 401 apart from other failures.
     */
    private int tokenResponseCode;

    private HcsService() {
        // One scheduler thread; the first run is 10 minutes after construction and then every 10
        // minutes, each wrapped in a cancellable background IDE task with no project.
        ScheduledExecutorService renewScheduler = Executors.newScheduledThreadPool(1);
        renewScheduler.scheduleAtFixedRate(() -> ProgressManager.getInstance().run(new Task.Backgroundable(null,
            SwingText.RENEW_SESSION, true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Before any login the token is null, so nothing is renewed; outside HCS site mode
                // a credential must also exist.
                if ((CommonConstants.IS_PLUGIN_HCS_SITE || !ObjectUtils.isEmpty(credential))
                    && !ObjectUtils.isEmpty(token)) {
                    log.info("Start to renew HCS AK SK and Token by renewScheduler.");
                    // The credential is renewed before the token, and only outside HCS site mode,
                    // the same condition under which the login task fetches one.
                    if (!CommonConstants.IS_PLUGIN_HCS_SITE) {
                        renewCredential();
                    }
                    renewToken();
                }
            }
        }), 10, 10, TimeUnit.MINUTES);
    }

    /**
     * get instance of {@link HcsService}
     *
     * @return the instance of {@link HcsService}
     */
    public static HcsService getInstance() {
        return INSTANCE;
    }

    /**
     * for getting token and AK and SK
     */
    public void login() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(credential)) {
            return;
        }

        // The domain is read from the HCS plugin state or the general toolkit state, depending on
        // which build is running.
        String domain = CommonConstants.IS_PLUGIN_HCS ? HcsToolkitLoginState.getInstance().getHcsDomain() :
            ToolkitLoginState.getInstance().getHcsDomain();
        // If the domain, tenant, username or password is missing, a configuration hint is shown
        // instead of a login.
        if (!isLoginInfoSatisfied(domain)) {
            CommonNotification.showInformationMessage(SwingText.HCS_CONFIG_DOMAIN);
        } else if (OP_SVC_PATTERN.matcher(HcsHelper.getTenantName()).find()) {
            String msg = String.format("%s: Log in failed, do not use machine-machine accounts to log in.",
                SwingText.HCS);
            // The notification and the log line carry different texts; only the notification
            // reaches the user.
            CommonNotification.showErrorMessage(SwingText.HCS_ERROR_MSG_SIX);
            log.error(msg);
        } else {
            // Whether password or XML-token login is used is decided inside the task from the
            // single-sign-on setting.
            new HcsLoginTask().run();
        }
    }

    /**
     * login with single sign on
     */
    public void loginWithSingleSignOn() {
        log.info("start hcs login task by single sign on");
        // Skips the in-progress, credential and login-info checks that login performs.
        new HcsLoginTask().run();
    }

    /**
     * check if the user info xml file exists
     *
     * @return true if xml file is exist
     */
    public boolean isXmlFileExist() {
        // Checks only the default location under the IDE config directory; getUserInfoByXml may
        // read a configured path instead.
        Path xmlPath = Paths.get(PathManager.getConfigPath() + File.separator + "options"
            + File.separator + "AppUserInfo.xml");
        return Files.exists(xmlPath);
    }

    /**
     * for auto login HCS when toolkit start
     */
    public void autoLogin() {
        if (isLoggingIn.get() || ObjectUtils.isNotEmpty(credential)) {
            return;
        }

        // When third-party login is preferred, nothing is done, not even the reset of published
        // login info below.
        if (HcsToolkitLoginState.getInstance().isUseThirdFirst()) {
            return;
        }
        // Publishes an empty UserInfo first, so listeners see a logged-out state until the task
        // reports its result.
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        String domain = CommonConstants.IS_PLUGIN_HCS ? HcsToolkitLoginState.getInstance().getHcsDomain() :
            ToolkitLoginState.getInstance().getHcsDomain();
        boolean isLogin = CommonConstants.IS_PLUGIN_HCS ? HcsToolkitLoginState.getInstance().isHcsLogin() :
            ToolkitLoginState.getInstance().isHcsLogin();
        // Single sign-on only counts in the HCS plugin build; in the other build this is always
        // false.
        boolean isUseSingleSignOn = CommonConstants.IS_PLUGIN_HCS
            && HcsToolkitLoginState.getInstance().isUseSingleSignOn();

        // Single-sign-on auto login needs only the remembered login flag, because it uses the XML
        // token rather than the configured password.
        if (isLogin && isUseSingleSignOn) {
            log.info("Start auto login by HCS Single Sign On.");
            new HcsLoginTask().run();
            return;
        }
        if (!isLoginInfoSatisfied(domain)) {
            log.info("HCS auto login info not satisfied");
            return;
        } else if (OP_SVC_PATTERN.matcher(HcsHelper.getTenantName()).find()) {
            log.error(String.format("%s: Log in failed, do not use machine-machine accounts to log in.",
                SwingText.HCS));
            return;
        }

        // Without the remembered login flag, auto login stops here. The 2-second pause delays the
        // task at startup; an interruption is only logged and the login still goes ahead.
        if (isLogin) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                log.error("sleep error");
            }
            log.info("Start auto login by HCS.");
            new HcsLoginTask().run();
        }
    }

    /**
     * Login by username and password
     *
     * @return User token information
     */
    private KeystoneCreateUserTokenByPasswordResponse loginByPassword() {
        // The tenant name serves both as the user's domain and as the scope of the requested
        // token.
        HcsClient client = getIamClient("/v3/auth/tokens");
        // Each value goes through escapeJsonValue because the body is built by string formatting,
        // so a quote in the password would otherwise break the JSON.
        client.withMethod(HttpMethod.POST)
            .withBodyAsString(String.format(
                "{\"auth\":{\"identity\":{\"methods\":[\"password\"]," +
                    "\"password\":{\"user\":{\"domain\":{\"name\":\"%s\"},\"name\":\"%s\"," +
                    "\"password\":\"%s\"}}},\"scope\":{\"domain\":{\"name\":\"%s\"}}}}",
                escapeJsonValue(HcsHelper.getTenantName()), escapeJsonValue(HcsHelper.getUsername()),
                escapeJsonValue(HcsHelper.getPassword()), escapeJsonValue(HcsHelper.getTenantName())));

        HttpResponse response = client.syncInvokeHttp();
        // Any non-null response other than 201 is a failure. Two known error codes in the body
        // come back as a marker response whose X-Subject-Token holds the code, which renewToken
        // uses to log out. Other failures give null, and this path does not update
        // tokenResponseCode.
        if (ObjectUtils.isNotEmpty(response) && HttpURLConnection.HTTP_CREATED != response.getStatusCode()) {
            String responseBody = response.getBodyAsString();
            log.error("renew token error: {} status code: {}", responseBody, response.getStatusCode());
            if (StringUtils.isNotEmpty(responseBody)
                && responseBody.contains("AUTH.3006")) {
                KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                resp.setXSubjectToken("AUTH.3006");
                return resp;
            } else if (StringUtils.isNotEmpty(responseBody) && responseBody.contains("AUTH.7002")) {
                KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                resp.setXSubjectToken("AUTH.7002");
                return resp;
            } else {
                return null;
            }
        } else if (!isValidResponse(response)) {
            log.info("Fail to get user token information for HCS from {}.",
                "/v3/auth/tokens");
            return null;
        }
        return CommonUtil.getKeystoneCreateUserTokenByPasswordResponse(response);
    }

    /**
     * get user info by xml file
     *
     * @return {@link PsbcUserInfo}
     */
    private PsbcUserInfo getUserInfoByXml() {
        // Uses the configured file path when one is set, otherwise options/AppUserInfo.xml under
        // the IDE config directory.
        String xmlPath = StringUtils.isEmpty(HcsToolkitLoginState.getInstance().getHcsFilePath())
            ? PathManager.getConfigPath()
            + File.separator + "options"
            + File.separator + "AppUserInfo.xml"
            : HcsToolkitLoginState.getInstance().getHcsFilePath();
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // prohibit XXE
            documentBuilderFactory.setFeature(CommonConstants.DISALLOW_DOCTYPE_DECL_URL, true);
            documentBuilderFactory.setFeature(CommonConstants.EXTERNAL_GENERAL_ENTITIES_URL, false);
            documentBuilderFactory.setFeature(CommonConstants.EXTERNAL_PARAMETER_DECL_URL, false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new File(xmlPath));
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();
            // Selects the value attribute of every option element named userInfo; only the first
            // match is converted into PsbcUserInfo.
            XPathExpression expr = xpath.compile("//option[@name='userInfo']/@value");
            Object result = expr.evaluate(document, XPathConstants.NODESET);
            NodeList nodeList = (NodeList) result;
            // No matching option gives null, as does a value that cannot be converted.
            if (nodeList.getLength() <= 0) {
                return null;
            }
            Node userInfoNode = nodeList.item(0);
            String userInfoString = userInfoNode.getNodeValue();
            Optional<PsbcUserInfo> userInfoOptional = CommonUtil.covertToBean(userInfoString, PsbcUserInfo.class);
            if (!userInfoOptional.isPresent()) {
                return null;
            }
            return userInfoOptional.get();
        } catch (Exception e) {
            log.error("Failed to get token from local XML file: {}", xmlPath, e);
            return null;
        }
    }

    /**
     * login HCS with the token from the local xml file and obtain user token information
     *
     * @return user token information
     */
    private KeystoneCreateUserTokenByPasswordResponse loginByXmlToken() {
        // Single sign-on posts the token stored in the XML file to the token-check API and expects
        // a full token response back, without a username or password.
        HcsClient client = getIamClient("/v3/auth/tokens-check");
        PsbcUserInfo userInfo = getUserInfoByXml();
        if (ObjectUtils.isEmpty(userInfo)) {
            log.error("Fail to get tokens from local file");
            return null;
        }

        client.withMethod(HttpMethod.POST).withBodyAsString(String.format("{\"token\":\"%s\"}", userInfo.getToken()));
        HttpResponse response = client.syncInvokeHttp();
        // Any status from 200 to 399 counts as success here, while password login requires exactly
        // 201.
        if (!isValidResponse(response)) {
            log.info("Fail to get user token information for HCS Single-Sign-On from {}.",
                "/v3/auth/tokens-check");
            return null;
        }
        return CommonUtil.getKeystoneCreateUserTokenByPasswordResponse(response);
    }

    /**
     * Get a temporary security token
     *
     * @param token user token
     * @return temporary security token
     */
    private Credential getAkSkByToken(String token) {
        HcsClient client = getIamClient("/v3.0/OS-CREDENTIAL/securitytokens");
        // Asks for a credential lifetime of 86400 seconds, that is 24 hours.
        client.withMethod(HttpMethod.POST).withBodyAsString(
            String.format("{\"auth\":{\"identity\":{\"methods\":[\"token\"],"
                    + "\"token\":{\"duration_seconds\":%s}}}}",
                86400));
        // A blank token adds no X-Auth-Token header.
        if (StringUtils.isNotBlank(token)) {
            client.addHeader("X-Auth-Token", token);
        }
        CreateTemporaryAccessKeyByTokenResponse response = CommonUtil.callApi(client,
            CreateTemporaryAccessKeyByTokenResponse.class, false).orElse(null);
        // An empty result from callApi is logged and mapped to null.
        if (ObjectUtils.isEmpty(response)) {
            log.info("Fail to get security token from {}.", "/v3.0/OS-CREDENTIAL/securitytokens");
            return null;
        }
        log.info("Get security token from {} succeed.", "/v3.0/OS-CREDENTIAL/securitytokens");
        return response.getCredential();
    }

    /**
     * Renew tokens regularly
     */
    private void renewToken() {
        log.info("Start to automatically refresh the token.");
        KeystoneCreateUserTokenByPasswordResponse newToken;
        // The fresh token is fetched the same way as at login, chosen by the single-sign-on
        // setting.
        if (HcsToolkitLoginState.getInstance().isUseSingleSignOn()) {
            log.info("renew token when use single sign on...");
            newToken = loginByXmlToken();
        } else {
            newToken = loginByPassword();
        }
        // Either marker code from loginByPassword ends the session at once through logoutWithInfo,
        // however long the current token still has.
        if (ObjectUtils.isNotEmpty(newToken) && "AUTH.3006".equals(newToken.getXSubjectToken())) {
            logoutWithInfo();
            return;
        } else if (ObjectUtils.isNotEmpty(newToken) && "AUTH.7002".equals(newToken.getXSubjectToken())) {
            logoutWithInfo();
            return;
        }
        // A refresh counts as valid when the response, its token body and its user are all
        // present; roles are not checked again here.
        boolean isNewTokenValid = !ObjectUtils.isEmpty(newToken) && !ObjectUtils.isEmpty(newToken.getToken())
            && !ObjectUtils.isEmpty(newToken.getToken().getUser());
        // A failed refresh only logs out once CommonUtil.checkShouldLogOut reports the current
        // token near expiry (less than an hour, per the log). Otherwise the old token is kept and
        // the next run tries again.
        if (!isNewTokenValid && CommonUtil.checkShouldLogOut(token)) {
            log.info("Token expire at: {}, current time: {}. The remaining validity period of Token is less than 1 "
                    + "hour.",
                token.getToken().getExpiresAt(), CommonUtil.getCurrentTimeStr());
            CommonNotification.showInformationMessage(SwingText.HCS_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the token.");
            logout();
        } else if (isNewTokenValid) {
            log.info("The token is automatically updated successfully.");
            // Both fields are replaced together so the header value and the token response stay in
            // step.
            authToken = newToken.getXSubjectToken();
            token = newToken;
        }
    }

    /**
     * Renew AK and SK regularly
     */
    private void renewCredential() {
        log.info("Start to automatically refresh the temporary AK/SK.");
        Credential newCredential = getAkSkByToken("");
        // Same rule as renewToken: a failed refresh logs out only once checkShouldLogOut flags the
        // current credential. Otherwise the old credential stays until the next run.
        if (ObjectUtils.isEmpty(newCredential) && CommonUtil.checkShouldLogOut(credential)) {
            CommonNotification.showInformationMessage(SwingText.HCS_LOGIN_EXPIRE);
            log.info("Failed to automatically refresh the temporary AK/SK.");
            logout();
        } else if (ObjectUtils.isNotEmpty(newCredential)) {
            log.info("The Credential is automatically updated successfully.");
            credential = newCredential;
        }
    }

    /**
     * For display success info after logout
     */
    public void logout() {
        // Clears the login flag in whichever state object the running build uses, with a
        // build-specific goodbye text.
        if (CommonConstants.IS_PLUGIN_HCS) {
            HcsToolkitLoginState.getInstance().setHcsLogin(false);
            CommonNotification.showInformationMessage("Bye!");
        } else {
            ToolkitLoginState.getInstance().setHcsLogin(false);
            CommonNotification.showInformationMessage(String.format("Bye from %s!", SwingText.HCS));
        }
        resetLoginStatus();
        log.info("User logged, the empty user information has been sent");
    }

    /**
     * For display fail info in popup after logout
     *
     */
    public void logoutWithInfo() {
        // Clears the flag in HcsToolkitLoginState only and shows the refresh-failure message
        // instead of a goodbye.
        HcsToolkitLoginState.getInstance().setHcsLogin(false);
        CommonNotification.showInformationMessage(SwingText.HCS_REFRESH_FAIL);
        resetLoginStatus();
    }

    /**
     * reset the authentication information
     */
    public void resetLoginStatus() {
        // Clearing the credential lets login and autoLogin run again, and clearing the token stops
        // the scheduler's renewals until the next successful login.
        credential = null;
        authToken = null;
        token = null;
        tokenResponseCode = 0;
        // Listeners receive an empty UserInfo as the logged-out state.
        HcsLoginInfo.getInstance().addLoginInfo(new UserInfo());
        log.info("Clear login info.");
    }

    /**
     * Assemble IAM client
     *
     * @param api Operation address
     * @return HCS SDK client
     */
    private HcsClient getIamClient(String api) {
        // A new client is built for each request from the fixed base endpoint plus the API path,
        // so no request state is shared between calls.
        String endpoint = CommonConstants.HCS_ENDPOINT + api;
        return new HcsClient(endpoint);
    }

    private static String escapeJsonValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Check whether the interface of the http request returns success.
     *
     * @param response HTTP return object
     * @return Whether the request is successful.
     */
    private boolean isValidResponse(HttpResponse response) {
        // Besides returning a result, this records the status in tokenResponseCode, using 0 when
        // there is no response, for getErrorMsg.
        if (ObjectUtils.isEmpty(response)) {
            tokenResponseCode = 0;
            return false;
        }
        tokenResponseCode = response.getStatusCode();
        // 2xx and 3xx pass, so 200 or 201 succeed while 400 or 401 fail.
        return tokenResponseCode >= HttpURLConnection.HTTP_OK
            && tokenResponseCode < HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Check if the account has the management permission.
     *
     * @param roles Role list
     * @return Whether it is a management account
     */
    private boolean isManageAccount(List<TokenRole> roles) {
        // Returns true if any role name equals the management role ignoring case; such accounts
        // are refused at login.
        return roles.stream().anyMatch(role -> role.getName().equalsIgnoreCase(MANAGE_ROLE_NAME));
    }

    /**
     * Checks whether the basic authentication information is complete.
     *
     * @param domain HCS domain
     * @return boolean
     */
    private boolean isLoginInfoSatisfied(String domain) {
        // A null, empty or whitespace-only value in any of the four fields makes this false.
        return !StringUtils.isAnyBlank(domain, HcsHelper.getTenantName(), HcsHelper.getUsername(),
            HcsHelper.getPassword());
    }

    public String getAuthToken() {
        return authToken;
    }

    public Credential getCredential() {
        return credential;
    }

    public AtomicBoolean getIsLoggingIn() {
        // Returns the shared flag itself, so callers can read or change the in-progress state
        // directly.
        return isLoggingIn;
    }

    /**
     * runInBackground calls the service and fills resp and userInfo; runInUi turns these fields
     * into a notification and publishes userInfo.
     */
    private class HcsLoginTask extends ProgressThreadHelper {
        private UserInfo userInfo;
        private KeystoneCreateUserTokenByPasswordResponse resp;

        @Override
        protected String getTitle() {
            return SwingText.HCS_CHECK_LOGIN;
        }

        @Override
        protected @Nullable Project getProject() {
            // A null project means the task is not tied to any open project.
            return null;
        }

        @Override
        protected void runInBackground(ProgressIndicator indicator) {
            isLoggingIn.set(true);
            if (HcsToolkitLoginState.getInstance().isUseSingleSignOn()) {
                resp = loginByXmlToken();
            } else {
                resp = loginByPassword();
            }
            // Success needs a token with a user and no management role; only then are token,
            // authToken and the login flag set.
            if (!ObjectUtils.isEmpty(resp) && !ObjectUtils.isEmpty(resp.getToken())
                && !ObjectUtils.isEmpty(resp.getToken().getUser()) && !isManageAccount(resp.getToken().getRoles())) {
                token = resp;
                authToken = resp.getXSubjectToken();
                if (CommonConstants.IS_PLUGIN_HCS) {
                    HcsToolkitLoginState.getInstance().setHcsLogin(true);
                } else {
                    ToolkitLoginState.getInstance().setHcsLogin(true);
                }
                userInfo = UserInfo.builder()
                    .id(resp.getToken().getUser().getId())
                    .userName(resp.getToken().getUser().getName())
                    .login(true)
                    .build();
                // A credential is fetched only outside HCS site mode and without single sign-on;
                // if it comes back empty, getErrorMsg reports that.
                if (!CommonConstants.IS_PLUGIN_HCS_SITE && !HcsToolkitLoginState.getInstance().isUseSingleSignOn()) {
                    credential = getAkSkByToken(authToken);
                }
            } else {
                log.info("Invalid Token.");
                // A rejected login publishes an empty UserInfo.
                userInfo = new UserInfo();
            }
        }

        @Override
        protected void runInUi() {
            // getErrorMsg may replace userInfo, so it must run before userInfo is shown and
            // published below.
            String errorMsg = getErrorMsg();
            if (StringUtils.isEmpty(errorMsg)) {
                log.info("HCS login Succeed!");
                CommonNotification.showInformationMessage(String.format("Welcome! %s", userInfo.getUserName()));
            } else {
                log.error(errorMsg);
                CommonNotification.showErrorMessage(errorMsg);
            }
            isLoggingIn.set(false);
            HcsLoginInfo.getInstance().addLoginInfo(userInfo);
            if (StringUtils.isNotEmpty(userInfo.getUserName())) {
                log.info("User {} logs in Successfully, the user information has been sent",
                    userInfo.getUserName());
            }
        }

        private String getErrorMsg() {
            // The checks are ordered. First, no response with a non-401 status, split by single
            // sign-on. Then a 401 or an incomplete token, then a management account, then a
            // missing credential. For example, a token check answering 401 sets tokenResponseCode
            // to 401 and leaves resp null, so the third branch is chosen.
            if (ObjectUtils.isEmpty(resp) && tokenResponseCode != HttpURLConnection.HTTP_UNAUTHORIZED
                && HcsToolkitLoginState.getInstance().isUseSingleSignOn()) {
                return SwingText.HCS_ERROR_MSG_TWO;
            } else if (ObjectUtils.isEmpty(resp) && tokenResponseCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                return SwingText.HCS_ERROR_MSG_THREE;
            } else if (ObjectUtils.isEmpty(resp) || ObjectUtils.isEmpty(resp.getToken())
                || ObjectUtils.isEmpty(resp.getToken().getUser())) {
                return SwingText.HCS_ERROR_MSG_ONE;
            } else if (isManageAccount(resp.getToken().getRoles())) {
                return SwingText.HCS_ERROR_MSG_FOUR;
            } else if (!CommonConstants.IS_PLUGIN_HCS_SITE && ObjectUtils.isEmpty(credential)) {
                // Replaces userInfo, so a login without a credential is published as logged out.
                userInfo = new UserInfo();
                return SwingText.HCS_ERROR_MSG_FIVE;
            } else {
                return "";
            }
        }

        @Override
        public void cancel() {
            // Only resets the flag and notifies the user; fields already set by the background
            // phase are left as they are.
            isLoggingIn.set(false);
            CommonNotification.showInformationMessage(SwingText.HCS_LOGIN_CANCEL);
        }
    }
}
