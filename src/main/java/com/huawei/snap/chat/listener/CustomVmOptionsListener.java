/*
 * Application lifecycle hook. When the IDE frame is created, it sets up logging, starts kernel
 * event listening, adds a JCEF argument that ignores certificate errors, resets the out-of-process
 * switch once on first installation, and starts the domain-switch reporting check. When the
 * application closes, it stops the kernel listener, disposes the sidebar setting service and shuts
 * down the skill and reporting executors.
 */
package com.huawei.snap.chat.listener;

import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.huawei.snap.chat.skills.SkillSetting;
import com.intellij.ide.AppLifecycleListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CustomVmOptionsListener implements AppLifecycleListener {
    public CustomVmOptionsListener() {
    }

    @Override
    public void appFrameCreated(@NotNull List<String> commandLineArgs) {
        // Logging is configured first so that the steps below can already log.
        LogConfigUtil.initLogger();

        // 在所有 projectOpened 被调用之前启动 kernel 事件监听
        AgentKernelListener.getInstance().init();

        // 支持自签
        System.setProperty("ide.browser.jcef.extra.args", "--ignore-certificate-errors");
        // 初次安装/更新，重置旧版本的安全等级
        if (CodeElfPersistentState.getInstance().isFirstInstallationV6) {
            CodeElfPersistentState.getInstance().setOutOfProcessSwitch(false);
            // The flag is cleared right after the reset, so the switch is forced off only once for
            // this persisted state.
            CodeElfPersistentState.getInstance().isFirstInstallationV6 = false;
        }

        // 初始化上报服务（认证域名切换检测）
        OtlpService.instance().startReportApiDomainSwitchCheck();
    }

    @Override
    public void appClosing() {
        AgentKernelListener.getInstance().stop();
        SideBarSettingPayloadService.getInstance().dispose();
        SkillSetting.shutdownExecutor();
        OtlpService.instance().shutdownExecutor();
    }
}
