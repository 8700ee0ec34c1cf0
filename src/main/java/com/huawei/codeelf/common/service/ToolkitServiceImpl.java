/*
 * Implements ToolkitService by handing work to the toolkit's login and helper classes.
 * loginWithoutToolkit reads a loginType from a JSON message and picks one of four login paths,
 * storing IAM or AK/SK credentials before the login call. The getters copy stored account details
 * into new maps, using the same keys that the login message uses.
 */
package com.huawei.codeelf.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.service.OBSClientService;
import com.huawei.toolkit.service.PanguI18nService;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 盘古登录服务实现
 */
public class ToolkitServiceImpl implements ToolkitService {
    private static final Logger log = LoggerFactory.getLogger(ToolkitServiceImpl.class);

    @Override
    public void setLocalCoreLanguage(Locale local) {
        // Passes the locale straight to PanguI18nService; nothing is stored here.
        PanguI18nService.setLocalCoreLanguage(local);
    }

    /**
     * 登录服务
     *
     * @param sendMessageConsumer - sendMessageConsumer
     * @param currentProject      - current project
     */
    @Override
    public void loginWithoutToolkit(String messageData, BiConsumer<Project, String> sendMessageConsumer, Project currentProject) {
        JSONObject jsonObject = JSON.parseObject(messageData);
        // A missing loginType reads as null, matches none of the literals and so goes to the final
        // default branch.
        String loginType = jsonObject.getString("loginType");
        if ("haier".equals(loginType)) {
            LoginService.getInstance().login(LoginType.THIRD, sendMessageConsumer, currentProject);
        } else if ("IAM".equals(loginType)) {
            log.info("login by HUAWEI_IAM");
            // iamUserInfo is read as a string and parsed a second time, so it must hold its own
            // JSON object with "tenant", "userName" and "password".
            String iamUserInfo = jsonObject.getString("iamUserInfo");
            JSONObject iamUserInfoObject = JSON.parseObject(iamUserInfo);
            String tenantName = iamUserInfoObject.getString("tenant");
            String userName = iamUserInfoObject.getString("userName");
            String password = iamUserInfoObject.getString("password");
            // Credentials are saved first because loginWithIam is given only a flag, not the
            // credentials.
            IamLoginHelper.saveIamConfigInfo(tenantName, userName, password);
            LoginService.getInstance().loginWithIam(false);
        } else if ("AKSK".equals(loginType)) {
            log.info("login by HUAWEI_AKSK");
            String akskInfo = jsonObject.getString("akskInfo");
            JSONObject akskInfoObject = JSON.parseObject(akskInfo);
            String access = akskInfoObject.getString("access");
            String secret = akskInfoObject.getString("secret");
            AkSkHelper.saveAkSk(access, secret);
            // Cached clients are cleared right after the keys are replaced.
            OBSClientService.getInstance().clearCacheClients();
            // If the stored AK/SK are empty, no login runs and sendMessageConsumer is never
            // called.
            if (!AkSkHelper.checkAkSkIsEmpty()) {
                LoginService.getInstance().setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
                LoginService.getInstance().login(LoginType.HUAWEI_AKSK, sendMessageConsumer, currentProject);
            }
        } else {
            log.info("login by snap_engine");
            // Also reached for any unrecognised or missing loginType.
            LoginService.getInstance().login(LoginType.SNAP_ENGINE, sendMessageConsumer, currentProject);
        }
    }

    /**
     * 取消登录
     */
    @Override
    public void cancelLogin() {
        log.info("cancel login");
        LoginService.getInstance().cancelLogin();
    }

    /**
     * 获取当前登录账号信息
     *
     * @return 登录账号信息
     */
    @Override
    public Map<String, Object> getSystemUserInfo() {
        Map<String, Object> systemUserInfo = new HashMap<>();
        // The keys "userName", "tenant" and "password" match the ones loginWithoutToolkit reads
        // from an IAM payload.
        systemUserInfo.put("userName", HcsHelper.getUsername());
        systemUserInfo.put("tenant", HcsHelper.getTenantName());
        systemUserInfo.put("password", HcsHelper.getPassword());
        return systemUserInfo;
    }

    /**
     * 获取当前idp账号信息
     *
     * @return idp用户信息
     */
    @Override
    public Map<String, Object> getIdpUserInfo() {
        Map<String, Object> idpUserInfo = new HashMap<>();
        // Keys carry an "idp" prefix, unlike the plain keys in the system and IAM maps.
        idpUserInfo.put("idpTenantName", HcsHelper.getThirdTenantName());
        idpUserInfo.put("idpUserName", HcsHelper.getThirdName());
        return idpUserInfo;
    }

    /**
     * 获取当前Iam账号信息
     *
     * @return Iam用户信息
     */
    @Override
    public Map<String, Object> getIamUserInfo() {
        Map<String, Object> iamUserInfo = new HashMap<>();
        // Reads back what saveIamConfigInfo stored, under the same three keys as the IAM login
        // payload.
        iamUserInfo.put("userName", IamLoginHelper.getUsername());
        iamUserInfo.put("tenant", IamLoginHelper.getTenantName());
        iamUserInfo.put("password", IamLoginHelper.getPassword());
        return iamUserInfo;
    }

    /**
     * get ak/sk
     * @return ak/sk
     */
    @Override
    public Map<String,Object> getAkSkInfo() {
        Map<String, Object> akskInfo = new HashMap<>();
        // The keys "access" and "secret" match those loginWithoutToolkit reads from akskInfo, so
        // this map mirrors that payload.
        akskInfo.put("access", AkSkHelper.getStateAk());
        akskInfo.put("secret", AkSkHelper.getStateSk());
        return akskInfo;
    }
}
