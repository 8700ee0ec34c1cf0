/*
 * Keeps an application-wide list of jars in step with the list the server returns for the
 * logged-in user, and makes every open project's JarManagementServiceLocal reload them. An update
 * starts from a login event, from the periodic task or from the first initCheck call.
 * updateAndDownloadLocalJar posts the request, filters the reply, compares it with loadJarList,
 * downloads missing files and adds or removes entries. updateJarWithFileOperation then unloads the
 * jars in every project, swaps the shared parentDisposable, loads them again and deletes files
 * whose names the list no longer holds. loadJarList is the shared state; it changes on executor
 * threads and is exposed through getLoadJarList.
 */
package com.huawei.extension.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.huawei.cloud.hicode.login.listener.LoginListener;
import com.huawei.extension.constants.Constants;
import com.huawei.extension.model.DynamicUpdateRequest;
import com.huawei.extension.model.JarInfo;
import com.huawei.extension.utils.Log;
import com.huawei.extension.utils.MasterPropertiesUtil;
import com.huawei.extension.utils.TimeUtil;
import com.huawei.extension.utils.UrlUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Jar包更新服务
 */
public class JarUpdateServiceLocal {
    /**
     * Set once by startUpdateJarTask, so repeated calls schedule at most one periodic job.
     */
    private final AtomicBoolean isTaskStarted = new AtomicBoolean(false);
    /**
     * Only the first initCheck call downloads; later calls only schedule a project load.
     */
    private final AtomicBoolean isInitChecked = new AtomicBoolean(false);
    /**
     * Replaced on every updateJarStatus run, so a reference read before a swap points to an
     * already disposed instance.
     */
    public static Disposable parentDisposable = Disposer.newDisposable("JarParentDisposable");
    /**
     * Entries here are the jars that count as current; deleteNoUseJar keeps only files whose names
     * appear in this list.
     */
    private final List<JarInfo> loadJarList = new ArrayList<>();

    /**
     * 注册实例化变化listener，监听login事件
     */
    public JarUpdateServiceLocal() {
        Log.info("[JarUpdateService] Register login listener.");
        MessageBusConnection busConnection = ApplicationManager.getApplication().getMessageBus().connect();
        busConnection.subscribe(LoginListener.TOPIC, new LoginListener() {
            @Override
            public void login() {
                Log.info("[JarUpdateService] User login, update jar.");
                // Network and file work run on a pooled thread, not on the thread that publishes
                // the login event.
                AppExecutorUtil.getAppExecutorService().submit(() -> updateJarWithFileOperation());
            }

            // Logout does nothing, so jars already loaded stay loaded and listed.
            @Override
            public void logout() {
            }
        });
    }

    public static JarUpdateServiceLocal getInstance() {
        return ApplicationManager.getApplication().getService(JarUpdateServiceLocal.class);
    }

    /**
     * Update jars with interval and delay.
     */
    public void startUpdateJarTask() {
        // compareAndSet makes this a one-time guard, even when several threads call at once.
        if (!isTaskStarted.compareAndSet(false, true)) {
            // is started
            return;
        }
        // When the property is unset, the hour and minute default to random values below 6 and 60,
        // drawn on each call; the interval defaults to 1440 minutes, one day.
        String hourStr = MasterPropertiesUtil.getValue("jar.update.hour", String.valueOf(RandomUtil.randomInt(0, 6)));
        String minStr = MasterPropertiesUtil.getValue("jar.update.minute",
                String.valueOf(RandomUtil.randomInt(0, 60)));
        String intervalStr = MasterPropertiesUtil.getValue("jar.update.interval",
                String.valueOf(1440));
        // isNumeric rejects empty and signed text such as "-5"; the task is then never scheduled,
        // and isTaskStarted stays true, so later calls do not try again.
        if (!StringUtils.isNumeric(hourStr) || !StringUtils.isNumeric(minStr)
                || !StringUtils.isNumeric(intervalStr)) {
            Log.info("[JarUpdateService] Update time config is wrong.");
            return;
        }
        long delayMilli = TimeUtil.getFirstTriggerDelay(Integer.parseInt(hourStr), Integer.parseInt(minStr));
        // Conversion truncates, so a delay of 119999 ms becomes 1 minute.
        long delayMin = TimeUnit.MILLISECONDS.toMinutes(delayMilli);
        Log.info(String.format(Locale.ROOT, "[JarUpdateService] Jar update task will be start at %s : %s, "
                        + "interval is %s minute, delay is %s minute.",
                Integer.parseInt(hourStr), Integer.parseInt(minStr), Integer.parseInt(intervalStr), delayMin));
        // Each run starts the interval after the previous run ends; an exception thrown out of a
        // run stops all later runs of a ScheduledExecutorService job.
        AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay(this::updateJarWithFileOperation,
                        delayMin, Integer.parseInt(intervalStr), TimeUnit.MINUTES);
    }

    public void initCheck(Project project) {
        if (Objects.isNull(project) || project.isDisposed()) {
            return;
        }
        // Later calls only schedule a load of the already listed jars for this project, 30 seconds
        // from now.
        if (!isInitChecked.compareAndSet(false, true)) {
            // is checked
            Log.info("[JarUpdateService] Is checked, don't need to check.");
            AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
                JarManagementServiceLocal serviceLocal = JarManagementServiceLocal.getInstance(project);
                if (Objects.isNull(serviceLocal)) {
                    return;
                }
                serviceLocal.loadJar(project);
            }, 30, TimeUnit.SECONDS);
            return;
        }

        // The download is submitted without waiting, and the load below fires after a fixed 30
        // seconds, whether or not the download has finished by then.
        AppExecutorUtil.getAppExecutorService().submit(this::updateAndDownloadLocalJar);
        AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            JarManagementServiceLocal serviceLocal = JarManagementServiceLocal.getInstance(project);
            if (Objects.isNull(serviceLocal)) {
                return;
            }
            serviceLocal.loadJar(project);
        }, 30, TimeUnit.SECONDS);
    }

    /**
     * Order matters: the list is refreshed first, projects then reload from it, and only after
     * that are files outside the list deleted.
     */
    public void updateJarWithFileOperation() {
        updateAndDownloadLocalJar();
        // 释放并重新加载jar，实现更新
        updateJarStatus();
        // 删除无需的jar包
        deleteNoUseJar();
    }

    /**
     * Every project unloads before the shared disposable is disposed, and loading starts only
     * after a fresh one exists, so nothing loads under the disposed parent.
     */
    private void updateJarStatus() {
        // 释放jar包
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        Arrays.stream(openProjects)
                .filter(Objects::nonNull)
                .filter(project -> !project.isDisposed())
                .forEach(project -> {
                    JarManagementServiceLocal serviceLocal = JarManagementServiceLocal.getInstance(project);
                    if (Objects.isNull(serviceLocal)) {
                        return;
                    }
                    serviceLocal.unLoadAllJar(project);
                });
        // 释放单例服务
        SingletonAppService.getInstance().destroy();
        // Disposing the parent also disposes everything registered under it; the new instance then
        // receives the registrations made from here on.
        Disposer.dispose(parentDisposable);
        parentDisposable = Disposer.newDisposable("JarParentDisposable");
        Arrays.stream(openProjects)
                .filter(Objects::nonNull)
                .filter(project -> !project.isDisposed())
                .forEach(project -> {
                    JarManagementServiceLocal serviceLocal = JarManagementServiceLocal.getInstance(project);
                    if (Objects.isNull(serviceLocal)) {
                        return;
                    }
                    serviceLocal.loadJar(project);
                });
    }

    private void deleteNoUseJar() {
        Log.info("[JarUpdateService] Delete no use jar.");
        File jarDirFile = FileUtil.file(Constants.JAR_HOME_PATH);
        if (!FileUtil.exist(jarDirFile) || !FileUtil.isDirectory(jarDirFile)) {
            return;
        }
        // loopFiles walks subdirectories too, and files are matched by name only, so a nested file
        // named like a listed jar is kept.
        List<File> fileList = FileUtil.loopFiles(jarDirFile);
        if (CollUtil.isEmpty(fileList)) {
            return;
        }
        Set<String> jarFileNameSet = loadJarList.stream()
                .map(JarInfo::getJarFileName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        for (File file : fileList) {
            if (!FileUtil.isFile(file)) {
                continue;
            }
            String jarName = FileUtil.getName(file);
            // Blank names and names of listed jars are skipped; a failed delete is logged and the
            // loop goes on.
            if (StringUtils.isBlank(jarName) || jarFileNameSet.contains(jarName)) {
                continue;
            }
            try {
                FileUtil.del(file);
            } catch (Exception e) {
                Log.info("[JarUpdateService] Delete no use jar error.", e);
            }
        }
    }

    private void updateAndDownloadLocalJar() {
        Log.info("[JarUpdateService] Start update jar.");
        // When no user is logged in, loadJarList is left unchanged.
        if (!LoginServiceLocal.getInstance().isLogin()) {
            Log.info("[JarUpdateService] User is not login. Don't need to update.");
            return;
        }
        // update
        DynamicUpdateRequest updateRequest = DynamicUpdateRequest.getObject();
        // A null reply from any failure is handled the same as an empty one, and the current list
        // stays.
        List<JarInfo> updateResponse = getJarInfoListResponse(updateRequest);
        if (CollUtil.isEmpty(updateResponse)) {
            Log.info("[JarUpdateService] Update Response is empty. Don't need to update.");
            return;
        }
        // Filtering comes after the empty check: if a reply has two entries that both lack a
        // download URL, the filtered list is empty, and every loaded jar is removed from the list
        // below.
        updateResponse = filterJarInfoList(updateResponse);
        List<String> jarIds = updateResponse.stream().map(JarInfo::getJarId).collect(Collectors.toList());
        Log.info(String.format(Locale.ROOT, "[JarUpdateService] Update Jar list: %s", JSONUtil.toJsonStr(jarIds)));
        // download and load local jar
        List<JarInfo> jarsNeedToLoad = getJarsNeedToLoad(updateResponse);
        if (CollUtil.isNotEmpty(jarsNeedToLoad)) {
            downloadAndLoad(jarsNeedToLoad);
        }
        // unload exist but not in update list
        List<JarInfo> jarsNeedToUnload = getJarsNeedToUnload(updateResponse);
        if (CollUtil.isNotEmpty(jarsNeedToUnload)) {
            unload(jarsNeedToUnload);
        }
    }

    /**
     * An entry is kept only if its id, version, name and download URL are non-blank and both its
     * language and task type collections are non-empty.
     */
    @NotNull
    private List<JarInfo> filterJarInfoList(@NotNull List<JarInfo> updateResponse) {
        return updateResponse.stream()
                .filter(Objects::nonNull)
                .filter(info -> StringUtils.isNoneBlank(info.getJarId(), info.getJarVersion(), info.getJarName()))
                .filter(info -> StringUtils.isNotBlank(info.getDownloadUrl()))
                .filter(info -> CollUtil.isNotEmpty(info.getLanType()) && CollUtil.isNotEmpty(info.getTaskType()))
                .collect(Collectors.toList());
    }

    private void unload(@NotNull List<JarInfo> jarsNeedToUnload) {
        // removeAll matches by JarInfo.equals; the files stay on disk until deleteNoUseJar runs.
        loadJarList.removeAll(jarsNeedToUnload);
    }

    private void downloadAndLoad(@NotNull List<JarInfo> jarsNeedToLoad) {
        List<String> jarIds = jarsNeedToLoad.stream().map(JarInfo::getJarId).collect(Collectors.toList());
        Log.info(String.format(Locale.ROOT,
                "[JarUpdateService] Download and load Jar list: %s", JSONUtil.toJsonStr(jarIds)));
        for (JarInfo info : jarsNeedToLoad) {
            // download
            String fileName = info.getJarFileName();
            // Entries without a file name are neither downloaded nor listed.
            if (StringUtils.isBlank(fileName)) {
                continue;
            }
            String filePath = Constants.JAR_HOME_PATH + "/" + fileName;
            File file = FileUtil.file(filePath);
            // An existing file with the same name is reused without downloading; a failed download
            // leaves the entry out, so the next run tries again.
            if (!FileUtil.exist(file) && !downloadJar(info, file)) {
                continue;
            }
            // load
            info.setLocalPath(filePath);
            loadJarList.add(info);
        }
    }

    /**
     * Deletes any old file, then downloads with a 20-second timeout; returns false on a failed
     * delete, a non-OK status or any exception, so the caller skips the entry.
     */
    private boolean downloadJar(@NotNull JarInfo info, @NotNull File file) {
        try {
            if (FileUtil.exist(file)) {
                FileUtil.del(file);
            }
        } catch (Exception e) {
            Log.info("[JarUpdateService] Delete exist package error.", e);
            return false;
        }
        try {
            HttpResponse response = HttpUtil.createGet(info.getDownloadUrl())
                    .header("X-Current-User", LoginServiceLocal.getInstance().getUserInfo().getUserId())
                    .header("X-Auth-Token", LoginServiceLocal.getInstance().getAuthToken())
                    .timeout(20 * 1000)
                    .execute();
            if (!response.isOk()) {
                Log.info("[JarUpdateService] Download package failed!");
                return false;
            }
            // writeBody writes the response body into the target file.
            response.writeBody(file);
            return true;
        } catch (Exception e) {
            Log.info("[JarUpdateService] Download package error.", e);
            return false;
        }
    }

    @NotNull
    private List<JarInfo> getJarsNeedToLoad(@NotNull List<JarInfo> jarInfoList) {
        // Entries whose JarInfo.equals matches a listed entry are treated as already loaded.
        return jarInfoList.stream()
                .filter(info -> !loadJarList.contains(info))
                .collect(Collectors.toList());
    }

    @NotNull
    private List<JarInfo> getJarsNeedToUnload(@NotNull List<JarInfo> jarInfoList) {
        // Listed entries that equal no entry of the new reply are the ones to drop.
        return loadJarList.stream()
                .filter(info -> !jarInfoList.contains(info))
                .collect(Collectors.toList());
    }

    /**
     * Posts the request as JSON with a 500 ms timeout and returns null for an HTTP error, a blank
     * or non-object body, a missing data key or a parse failure.
     */
    private List<JarInfo> getJarInfoListResponse(@NotNull DynamicUpdateRequest request) {
        String url = UrlUtil.getUrl("update.info.jar");
        try {
            HttpResponse response = HttpRequest.post(url)
                    .header("X-Current-User", LoginServiceLocal.getInstance().getUserInfo().getUserId())
                    .header("X-Auth-Token", LoginServiceLocal.getInstance().getAuthToken())
                    .body(JSONUtil.toJsonStr(request))
                    .timeout(500)
                    .execute();
            if (!response.isOk()) {
                Log.info("[JarUpdateService] Query jar update info failed!");
                return null;
            }
            String postRes = response.body();
            if (StringUtils.isBlank(postRes) || !JSONUtil.isTypeJSONObject(postRes)) {
                Log.info("[JarUpdateService] Query jar update info response is error!");
                return null;
            }
            try {
                JSONObject jsonObject = JSONUtil.parseObj(postRes);
                if (!jsonObject.containsKey("data")) {
                    return null;
                }
                // The data value is read back as a string and converted into a list of JarInfo.
                return JSONUtil.toList(jsonObject.getStr("data"), JarInfo.class);
            } catch (Exception e) {
                Log.info("[JarUpdateService] Parse str result to list error!", e);
                return null;
            }
        } catch (Exception e) {
            Log.info("[JarUpdateService] Query jar update info error!", e);
            return null;
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later updates and their changes affect it.
     */
    public List<JarInfo> getLoadJarList() {
        return loadJarList;
    }
}
