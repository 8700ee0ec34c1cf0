/*
 * Schedules a recurring background job that checks a server for newer builds of installed plugins,
 * downloads the offered packages and queues them to be installed at the next IDE restart.
 * startUpdateBaseTask runs only once per service instance: it wipes old packages and the stored
 * install history, then schedules updatePlugin. Each run goes from the server query to version
 * filtering, then to download and a reflective install call, and it shows a restart notification
 * for each success. The "plugin.update.info" property keeps the id and version of each plugin
 * installed so far, so later runs don't install the same version again.
 */
package com.huawei.extension.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.extension.action.IdeRestartAction;
import com.huawei.extension.constants.Constants;
import com.huawei.extension.enums.IdeVersionEnum;
import com.huawei.extension.i18.I18nBundle;
import com.huawei.extension.model.DynamicUpdateRequest;
import com.huawei.extension.model.PluginInfo;
import com.huawei.extension.model.PluginUpdateInfo;
import com.huawei.extension.model.PluginUpdateResponse;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;
import com.huawei.extension.utils.MasterPropertiesUtil;
import com.huawei.extension.utils.NotificationUtil;
import com.huawei.extension.utils.TimeUtil;
import com.huawei.extension.utils.UrlUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 用于定时更新插件包，
 */
public class BaseUpdateServiceLocal {
    /**
     * Guards against scheduling the job more than once; once set, it is never reset, even when the
     * configuration check fails and no task is scheduled.
     */
    private final AtomicBoolean isTaskStarted = new AtomicBoolean(false);

    /**
     * Application-level service, so all callers share one instance and one started flag.
     */
    public static BaseUpdateServiceLocal getInstance() {
        return ApplicationManager.getApplication().getService(BaseUpdateServiceLocal.class);
    }

    /**
     * 定时更新任务，默认执行时间为 0 点至 7 点之间的随机时刻，间隔为 1天。
     * 可通过配置项 plugin.update.hour、plugin.update.minute 和 plugin.update.interval（分钟）配置。
     */
    public void startUpdateBaseTask() {
        // compareAndSet lets only the first caller go on, even if several callers race.
        if (!isTaskStarted.compareAndSet(false, true)) {
            return;
        }

        // 清理旧更新包；
        deleteDownloadDir();
        // Clearing the history here means only installs made after this call count as already done
        // in getPluginsNeedToUpdate.
        clearUpdateInfo();

        // 读取更新时间和间隔配置，未配置时使用默认值；
        String hourStr = MasterPropertiesUtil.getValue("plugin.update.hour", String.valueOf(RandomUtil.randomInt(0, 7)));
        // RandomUtil.randomInt treats its upper bound as exclusive, so the default hour is 0 to 6
        // and the default minute is 0 to 59; the default interval of 1440 minutes is one day.
        String minStr = MasterPropertiesUtil.getValue("plugin.update.minute", String.valueOf(RandomUtil.randomInt(0, 60)));
        String intervalStr = MasterPropertiesUtil.getValue("plugin.update.interval", String.valueOf(1440));
        // isNumeric accepts digits only, so a negative value, a blank value or a decimal value
        // stops the task before anything is scheduled.
        if (!StringUtils.isNumeric(hourStr) || !StringUtils.isNumeric(minStr) || !StringUtils.isNumeric(intervalStr)) {
            Log.info("[BaseUpdateService] Update time config is wrong.");
            return;
        }
        long delayMilli = TimeUtil.getFirstTriggerDelay(Integer.parseInt(hourStr), Integer.parseInt(minStr));
        // Whole minutes only: a delay of 90,500 ms becomes 1 minute, so the first run may start up
        // to a minute early.
        long delayMin = TimeUnit.MILLISECONDS.toMinutes(delayMilli);

        Log.info(String.format(Locale.ROOT, "[BaseUpdateService] Plugin update task will be start at %s : %s, " +
                "interval is %s minute, delay is %s minute.", Integer.parseInt(hourStr), Integer.parseInt(minStr),
            Integer.parseInt(intervalStr), delayMin));
        // 固定延迟任务，以分钟为单位；
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(this::updatePlugin,
            delayMin, Integer.parseInt(intervalStr), TimeUnit.MINUTES);
    }


    /**
     * 去服务端查询是否有可更新信息；
     */
    public void updatePlugin() {
        Log.info("[BaseUpdateService] Start update plugin.");
        // Both the update query and the download send the user id and auth token, so nothing is
        // attempted without a login.
        boolean isLogin = LoginServiceLocal.getInstance().isLogin();
        if (!isLogin) {
            Log.info("[BaseUpdateService] User is not login. Don't need to update.");
            return;
        }
        DynamicUpdateRequest updateRequest = DynamicUpdateRequest.getObject();
        PluginUpdateResponse updateResponse = getPluginUpdateResponse(updateRequest);
        // A failed or unparsable query also lands here, because getPluginUpdateResponse returns
        // null in those cases.
        if (Objects.isNull(updateResponse) || CollUtil.isEmpty(updateResponse.getUpdatePluginList())) {
            Log.info("[BaseUpdateService] Update Response is empty. Don't need to update.");
            return;
        }

        // 比较版本，筛选需要更新的列表；
        List<PluginUpdateInfo> pluginsNeedToUpdate = getPluginsNeedToUpdate(updateResponse.getUpdatePluginList());
        // The list is empty when nothing differs from the local versions, or when every offered
        // version is already recorded as installed.
        if (CollUtil.isEmpty(pluginsNeedToUpdate)) {
            Log.info("[BaseUpdateService] There is no plugin needs to be updated.");
            return;
        }

        // 安装插件；
        downloadAndInstall(pluginsNeedToUpdate);
    }

    /**
     * Handles each plugin on its own, so one failed download or install doesn't stop the others.
     */
    private void downloadAndInstall(List<PluginUpdateInfo> pluginsNeedToUpdate) {
        List<PluginUpdateInfo> installPluginList = new ArrayList<>();
        for (PluginUpdateInfo info : pluginsNeedToUpdate) {
            if (Objects.isNull(info)) {
                continue;
            }

            // 1、下载安装包；
            File file = downloadPlugin(info);
            // A null file means the parameters were invalid or the download failed; that plugin is
            // skipped for this run.
            if (Objects.isNull(file)) {
                continue;
            }

            // 2、安装插件；
            boolean isInstall = false;
            String name = info.getName();
            // Reflection failures and install errors are logged here and count as not installed.
            try {
                isInstall = installPlugin(info, file);
            } catch (Exception ex) {
                Log.info(String.format(Locale.ROOT, "[BaseUpdateService] Install %s error.", name), ex);
            }

            // 3、记录安装成功的插件并提示重启；
            if(isInstall) {
                // Only successes are collected, and only they are written to the history below.
                installPluginList.add(info);
                String msg = name + " " + I18nBundle.message("plugin.update.notification");
                NotificationUtil.info(null, "PromptMaster", msg, new IdeRestartAction(), false);
            }
        }

        // 回写成功安装成功的插件列表信息；
        List<PluginInfo> installPluginInfos = BeanUtil.copyToList(installPluginList, PluginInfo.class);
        // The history is written only when something was installed, and it replaces the stored
        // value, so a run that installs nothing keeps the previous history.
        if(CollUtil.isNotEmpty(installPluginInfos)) {
            MasterPropertiesUtil.setValue("plugin.update.info", JSONUtil.toJsonStr(installPluginInfos));
        }
    }

    /**
     * Accepts either a body wrapped as {"data": {...}} or the response object at top level; any
     * HTTP, network or parse error yields null.
     */
    @Nullable
    private PluginUpdateResponse getPluginUpdateResponse(@NotNull DynamicUpdateRequest request) {
        String url = UrlUtil.getUrl("update.info.plugin");
        String postRes;
        try {
            // The 500 ms timeout covers this small metadata call; the package download below
            // allows 20000 ms.
            HttpResponse response = HttpRequest.post(url)
                .header("X-Current-User", LoginServiceLocal.getInstance().getUserInfo().getUserId())
                .header("X-Auth-Token", LoginServiceLocal.getInstance().getAuthToken())
                .body(JSONUtil.toJsonStr(request))
                .timeout(500)
                .execute();
            if (!response.isOk()) {
                Log.info("[BaseUpdateService] Query plugin update info failed!");
                return null;
            }
            postRes = response.body();
        } catch (Exception e) {
            Log.info("[BaseUpdateService] Query plugin update info error!", e);
            return null;
        }

        if (StringUtils.isBlank(postRes) || !JSONUtil.isTypeJSONObject(postRes)) {
            Log.info("[BaseUpdateService] Query plugin update info response is error!");
            return null;
        }
        try {
            JSONObject jsonObject = JSONUtil.parseObj(postRes);
            if (jsonObject.containsKey("data")) {
                return JSONUtil.toBean(jsonObject.getStr("data"), PluginUpdateResponse.class);
            }
            return JSONUtil.toBean(postRes, PluginUpdateResponse.class);
        } catch (Exception ex) {
            Log.info("[BaseUpdateService] Parse str result to obj error!", ex);
            return null;
        }
    }

    /**
     * Keeps plugins that are installed locally and whose offered version differs in any way,
     * downgrades included. It then drops those whose offered version matches the history. For
     * example, with local A 1.0 and offered A 2.0, a history entry of A→2.0 only re-shows the
     * restart prompt, while A→1.5 or no entry queues a download.
     */
    @NotNull
    private List<PluginUpdateInfo> getPluginsNeedToUpdate(@NotNull List<PluginUpdateInfo> assignPluginList) {
        // 1、清理掉空值或与本地版本一致的安装包；
        if (CollUtil.isEmpty(assignPluginList)) {
            return Collections.emptyList();
        }
        List<PluginUpdateInfo> needUpdateList = assignPluginList.stream()
            .filter(Objects::nonNull)
            .filter(info -> StringUtils.isNoneBlank(info.getId(), info.getVersion()))
            .filter(info -> {
                // A blank local version means the plugin isn't installed, so plugins offered but
                // never installed are never added.
                String pluginVersion = ExtensionUtil.getPluginVersion(info.getId());
                // 只要版本不相同都进行更新
                return StringUtils.isNotBlank(pluginVersion) && !StringUtils.equals(info.getVersion(), pluginVersion);
            }).collect(Collectors.toList());
        if (needUpdateList == null || CollUtil.isEmpty(needUpdateList)) {
            return Collections.emptyList();
        }

        // 2、获取历史安装列表信息，更新列表和历史列表版本一致的直接认为安装是成功的
        String pluginInfoJSONStr = MasterPropertiesUtil.getValue("plugin.update.info");
        // With no history, every version difference counts as needed.
        if (StringUtils.isBlank(pluginInfoJSONStr)) {
            return needUpdateList;
        }
        List<PluginInfo> updatedPluginInfos = null;
        try {
            updatedPluginInfos = JSONUtil.toList(pluginInfoJSONStr, PluginInfo.class);
        } catch (Exception ex) {
            Log.info("[BaseUpdateService] Parse plugin update info error.", ex);
            // History that can't be parsed cancels every update for this run, not just the entries
            // affected.
            return Collections.emptyList();
        }
        Map<String, String> updatedPluginMap = null;
        if (CollUtil.isNotEmpty(updatedPluginInfos)) {
            // If an id appears more than once, the merge function keeps the first recorded
            // version.
            updatedPluginMap =
                updatedPluginInfos.stream().collect(Collectors.toMap(PluginInfo::getId, PluginInfo::getVersion,
                    (v1, v2) -> v1));
        }
        if (CollUtil.isEmpty(updatedPluginMap)) {
            return needUpdateList;
        }

        List<PluginUpdateInfo> resultList = new ArrayList<>();
        for (PluginUpdateInfo info : needUpdateList) {
            String updatedVersion = updatedPluginMap.get(info.getId());
            // A missing history entry gives null, which never equals the non-blank offered
            // version, so the plugin is kept.
            if (!StringUtils.equals(updatedVersion, info.getVersion())) {
                resultList.add(info);
            } else {
                // The package was already queued and only waits for a restart, so the prompt is
                // shown again instead of downloading again.
                String msg = info.getName() + " " + I18nBundle.message("plugin.update.notification");
                NotificationUtil.info(null, "PromptMaster", msg, new IdeRestartAction(), false);
            }
        }
        return resultList;
    }

    /**
     * Returns the downloaded zip, or null if a field is blank, the name is unsafe or the download
     * fails.
     */
    @Nullable
    private File downloadPlugin(@NotNull PluginUpdateInfo info) {
        // 1、有效性校验；
        if (StringUtils.isAnyBlank(info.getName(), info.getId(), info.getVersion(), info.getDownloadUrl())) {
            Log.info("[BaseUpdateService] Param of plugin is empty.");
            return null;
        }
        Log.info("[BaseUpdateService] Start to download plugin.");

        // 2、获取下载路径；插件文件为插件 id + 版本号构成
        String fileName = info.getId() + "-" + info.getVersion() + ".zip";
        // A slash or backslash in the id or version could take the file out of the package
        // directory, so such names are refused.
        if (StringUtils.containsAny(fileName, '/', '\\')) {
            Log.info("[BaseUpdateService] Name of plugin package is invalid.");
            return null;
        }
        String filePath = Constants.PLUGIN_PACKAGE_HOME_PATH + "/" + fileName;
        File file = FileUtil.file(filePath);
        if (Objects.isNull(file)) {
            return null;
        }
        // 删除指定文件，这里避免已经存在的相同版本的目录而不操作；
        try {
            // Removing an older file of the same name makes sure the package is written fresh. A
            // failure here is only logged, and the download still goes ahead.
            if (!FileUtil.exist(Constants.PLUGIN_PACKAGE_HOME_PATH)) {
                FileUtil.mkdir(Constants.PLUGIN_PACKAGE_HOME_PATH);
            }
            if (FileUtil.exist(file)) {
                FileUtil.del(file);
            }
        } catch (Exception ex) {
            Log.info("[BaseUpdateService] Delete exist package error.", ex);
        }

        // 3、开启下载；
        try {
            // Uses the same identity headers as the update query, with a longer 20000 ms timeout
            // for the package body.
            HttpRequest request = HttpUtil.createGet(info.getDownloadUrl())
                .header("X-Current-User", LoginServiceLocal.getInstance().getUserInfo().getUserId())
                .header("X-Auth-Token", LoginServiceLocal.getInstance().getAuthToken())
                .timeout(20000);
            HttpResponse response = request.execute();
            if (!response.isOk()) {
                Log.info("[BaseUpdateService] Download package failed!");
                return null;
            }
            // writeBody streams the response into the target file, which is then passed to
            // installPlugin.
            response.writeBody(file);
            return file;
        } catch (Exception ex) {
            Log.info("[BaseUpdateService] Download package error.", ex);
            return null;
        }
    }

    /**
     * 通过反射调用与当前 IDE 版本对应的插件安装 API，重启后生效。
     */
    private boolean installPlugin(@NotNull PluginUpdateInfo info, @NotNull File targetPluginFile)
        throws Exception {
        // Picks the installAfterRestart or install form that matches the running IDE line, from
        // newest to oldest; the first threshold met wins. Any reflection error is thrown to
        // downloadAndInstall.
        Log.info("[BaseUpdateService] Start to install plugin.");
        int baselineVersion = com.huawei.codeelf.common.util.PluginInfoUtils.getMajorIntelliJIDEAVersion();
        IdeaPluginDescriptor descriptor = ExtensionUtil.getPlugin(info.getId());
        // Without the descriptor of the installed plugin there is nothing to replace, so the
        // install is refused.
        if (Objects.isNull(descriptor)) {
            Log.info("[BaseUpdateService] IdeaPluginDescriptor is null.");
            return false;
        }
        Path existPath = descriptor.getPluginPath();
        Path targetPath = targetPluginFile.toPath();
        File existPluginFile = null;
        // The older signatures take the existing plugin as a File, so this value may stay null
        // when the descriptor has no path.
        if (Objects.nonNull(existPath)) {
            existPluginFile = existPath.toFile();
        }

        // 231 及以上
        if (baselineVersion >= IdeVersionEnum.IDE_VERSION_231.getVersionNumber()) {
            // Static methods are invoked with a null receiver; true only means the call returned,
            // and the change takes effect after a restart.
            Method method = PluginInstaller.class.getMethod("installAfterRestart", IdeaPluginDescriptor.class,
                Path.class, Path.class, boolean.class);
            method.invoke(null, descriptor, targetPath, existPath, false);
            return true;
        }

        // 203
        if (baselineVersion >= IdeVersionEnum.IDE_VERSION_203.getVersionNumber()) {
            // Between the 203 and 231 thresholds the target path comes first, and the descriptor
            // is the last argument.
            Method method = PluginInstaller.class.getMethod("installAfterRestart", Path.class,
                boolean.class, Path.class, IdeaPluginDescriptor.class);
            method.invoke(null, targetPath, false, existPath, descriptor);
            return true;
        }

        // 202

        if (baselineVersion >= IdeVersionEnum.IDE_VERSION_202.getVersionNumber()) {
            // This range takes the new package as a File but the existing plugin as a Path.
            Method method = PluginInstaller.class.getMethod("installAfterRestart", File.class,
                boolean.class, Path.class, IdeaPluginDescriptor.class);
            method.invoke(null, targetPluginFile, false, existPath, descriptor);
            return true;
        }

        // 193

        if (baselineVersion >= IdeVersionEnum.IDE_VERSION_193.getVersionNumber()) {
            // This range takes File for both the new package and the existing plugin; below it,
            // the older install method with the same arguments is used.
            Method method = PluginInstaller.class.getMethod("installAfterRestart", File.class,
                boolean.class, File.class, IdeaPluginDescriptor.class);
            method.invoke(null, targetPluginFile, false, existPluginFile, descriptor);
            return true;
        }

        // 更早版本
        Method method = PluginInstaller.class.getMethod("install",
            File.class, boolean.class, File.class, IdeaPluginDescriptor.class);
        method.invoke(null, targetPluginFile, false, existPluginFile, descriptor);
        return true;
    }


    /**
     * 删除插件目录；
     */
    public void deleteDownloadDir() {
        // Deletes the whole package directory along with every zip in it; downloadPlugin creates
        // it again when needed.
        String filePath = Constants.PLUGIN_PACKAGE_HOME_PATH;
        Log.info(String.format("[BaseUpdateService] Start to delete plugin zip at: %s", filePath));
        try {
            FileUtil.del(filePath);
        } catch (Exception e) {
            Log.info(String.format("[deleteDownloadDir] delete die error: %s", filePath));
        }
    }

    /**
     * An empty value makes getPluginsNeedToUpdate treat the history as absent.
     */
    public void clearUpdateInfo() {
        MasterPropertiesUtil.setValue("plugin.update.info", "");
    }
}
