/*
 * Runs a login check as a progress task and reports the result. runInBackground builds a UserInfo
 * from the stored TokenInfo. runInUi then chooses an error, warning or information notification
 * from it and passes it to the consumer. runInUi reads the field that runInBackground fills, so
 * the background step has to run first or runInUi fails with a NullPointerException.
 */
package com.huawei.toolkit.task;

import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.bean.UserInfo;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.constants.SwingText;
import com.huawei.toolkit.helper.ProgressThreadHelper;
import com.huawei.toolkit.notification.CommonNotification;
import com.huawei.toolkit.notification.LoginNotification;
import com.huaweicloud.sdk.iam.v3.model.Domains;
import com.huaweicloud.sdk.iam.v3.model.KeystoneListProjectsResponse;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTask extends ProgressThreadHelper {

    private static final Logger log = LoggerFactory.getLogger(LoginTask.class);

    private final Consumer<UserInfo> consumer;

    private UserInfo userInfo;

    private LoginType loginType;

    /**
     * The only source of user data in this task: when null the result is an empty UserInfo,
     * otherwise its user name and id are used.
     */
    private TokenInfo tokenInfo;

    /**
     * LoginTask
     *
     * @param consumer consumer
     */
    public LoginTask(Consumer<UserInfo> consumer) {
        // Leaves tokenInfo null, so a task built this way always yields an empty UserInfo.
        this.consumer = consumer;
    }

    /**
     * LoginTask
     *
     * @param loginType loginType
     * @param consumer  consumer
     */
    public LoginTask(LoginType loginType, Consumer<UserInfo> consumer) {
        this.consumer = consumer;
        this.loginType = loginType;
    }

    public LoginTask(LoginType loginType, Consumer<UserInfo> consumer, TokenInfo tokenInfo) {
        this.consumer = consumer;
        this.loginType = loginType;
        this.tokenInfo = tokenInfo;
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
    protected void runInBackground(ProgressIndicator indicator) {
        // Passes null for both the domain and the project response, so convertToUserInfo always
        // takes its token-only branch.
        this.userInfo = convertToUserInfo(null, null);
    }

    @Override
    protected void runInUi() {
        // A blank or missing user name counts as failure even if login is true. A logged-in user
        // with an empty id gets the unauthorized warning, e.g. a token with user name dev and id
        // "" leads to the warning, and the same token with a non-empty id to the information
        // message.
        if (!userInfo.isLogin() || StringUtils.isBlank(userInfo.getUserName())) {
            log.info("Failed to login!");
            CommonNotification.showErrorMessage(SwingText.HC_LOGIN_FAIL);
        } else if (StringUtils.isEmpty(userInfo.getId())) {
            log.info("Success to login: {}", userInfo.getUserName());
            LoginNotification.showUnauthorizedWarningMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
        } else {
            log.info("Login Succeed!");
            CommonNotification.showInformationMessage(SwingText.HC_LOGIN_WELCOME + " " + userInfo.getUserName());
        }
        // Runs after every branch, failure included, so the consumer always receives the UserInfo
        // and must check it itself.
        consumer.accept(userInfo);
    }


    /**
     * With both a domain and a project response it fills every field, taking user name and id from
     * tokenInfo when present and from the domain otherwise; domain name, id, description and
     * enabled flag always come from the domain.
     */
    private UserInfo convertToUserInfo(Domains userDomain, KeystoneListProjectsResponse keystoneResponse) {
        if (ObjectUtils.isNotEmpty(userDomain) && ObjectUtils.isNotEmpty(keystoneResponse)) {
            log.info("Obtaining user domain, project and link information succeeded.");
            return UserInfo.builder().login(true)
                    .userName(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserName() : userDomain.getName())
                    .domainName(userDomain.getName())
                    .id(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserId() : userDomain.getId())
                    .domainId(userDomain.getId())
                    .description(userDomain.getDescription())
                    .enabled(userDomain.getEnabled())
                    .projects(keystoneResponse.getProjects())
                    .links(keystoneResponse.getLinks())
                    .build();
        } else {
            // With no domain data and no token the caller gets a UserInfo from the no-argument
            // constructor, with nothing set through the builder.
            if (ObjectUtils.isEmpty(tokenInfo)) {
                return new UserInfo();
            }

            // With only a token the user is marked logged in with the token's user name and id,
            // leaving domain and project fields unset.
            return UserInfo.builder()
                    .login(true)
                    .userName(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserName() : "")
                    .id(ObjectUtils.isNotEmpty(tokenInfo) ? tokenInfo.getUserId() : "")
                    .build();
        }
    }
}
