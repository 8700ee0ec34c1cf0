/*
 * Holds, for one project, the extension jars registered per ExtensionTask and picks the one that
 * handles a task and language. loadJar reads the jar list from JarUpdateServiceLocal and maps each
 * jar's task type strings to ExtensionTask values. It registers one new JarManager per task, which
 * loads the jar and may call its startup hook. unLoadAllJar runs each jar's disposal hook, unloads
 * it, clears the map and destroys the project's SingletonProjectService. Lookups and the
 * loaded-jar listing read the same map that registration fills.
 */
package com.huawei.extension.service;

import cn.hutool.core.collection.CollUtil;

import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.extension.JarManager;
import com.huawei.extension.model.JarInfo;
import com.huawei.extension.model.StartUpCondition;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarManagementServiceLocal {
    /**
     * Each list keeps registration order, and that order decides which manager
     * getJarManagerByTaskAndLan returns. A jar declaring two tasks gets two separate JarManager
     * instances, one in each list.
     */
    private final Map<ExtensionTask, List<JarManager>> JAR_TASK_MAP = new HashMap<>();

    public static JarManagementServiceLocal getInstance(@NotNull Project project) {
        // Callers must handle a null result for a disposed project.
        if (project.isDisposed()) {
            return null;
        }
        return project.getService(JarManagementServiceLocal.class);
    }

    /**
     * 根据当前执行的任务和语言获取对应的任务处理器
     *
     * @param task 任务
     * @param language 语言
     */
    @Nullable
    public JarManager getJarManagerByTaskAndLan(@NotNull ExtensionTask task, @NotNull String language) {
        List<JarManager> jarManagerList = JAR_TASK_MAP.get(task);
        if (CollUtil.isEmpty(jarManagerList)) {
            return null;
        }
        // Managers with no language types are skipped, and the match ignores case, so "Java"
        // matches a declared "java". The first match in list order wins.
        return jarManagerList.stream()
                .filter(jarManager -> CollUtil.isNotEmpty(jarManager.getJarInfo().getLanType()))
                .filter(jarManager -> {
                    for (String lanType : jarManager.getJarInfo().getLanType()) {
                        if (StringUtils.equalsIgnoreCase(language, lanType)) {
                            return true;
                        }
                    }
                    return false;
                })
                .findFirst().orElse(null);
    }

    public void loadJar(@NotNull Project project) {
        Log.info(String.format(Locale.ROOT, "[JarManagementService] Project %s start load jar.", project.getName()));
        List<JarInfo> jarInfos = JarUpdateServiceLocal.getInstance().getLoadJarList();
        for (JarInfo info : jarInfos) {
            // Entries that lack a local path, any language or any task type are ignored entirely.
            if (StringUtils.isBlank(info.getLocalPath()) || CollUtil.isEmpty(info.getLanType()) || CollUtil.isEmpty(info.getTaskType())) {
                continue;
            }
            List<ExtensionTask> taskList = getTaskListFromJarInfo(info);
            for (ExtensionTask extensionTask : taskList) {
                registerJar(project, extensionTask, info);
            }
        }
    }

    public void unLoadAllJar(@NotNull Project project) {
        for (Map.Entry<ExtensionTask, List<JarManager>> entry : JAR_TASK_MAP.entrySet()) {
            deregisterAllJarForTask(project, entry.getKey());
        }
        // The map is cleared only after every task's jars have had their disposal hooks run and
        // been unloaded.
        JAR_TASK_MAP.clear();
        SingletonProjectService.getInstance(project).destroy();
    }

    @NotNull
    public List<JarInfo> getAllLoadedJar() {
        // A jar registered for several tasks sits in several lists, so the same JarInfo can appear
        // more than once here.
        return JAR_TASK_MAP.values().stream()
                .flatMap(Collection::stream)
                .map(JarManager::getJarInfo)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @NotNull
    private List<ExtensionTask> getTaskListFromJarInfo(@NotNull JarInfo jarInfo) {
        List<ExtensionTask> taskList = new ArrayList<>();
        for (String type : jarInfo.getTaskType()) {
            ExtensionTask extensionTask = null;
            try {
                // A type string matching no ExtensionTask yields null and is dropped, so unknown
                // task types are skipped silently.
                extensionTask = Arrays.stream(ExtensionTask.values())
                        .filter(task -> task.getType().equals(type)).findFirst().orElse(null);
            } catch (Exception ex) {
                Log.info("[JarManagementService] Get task from info error.", ex);
            }
            if (Objects.isNull(extensionTask)) {
                continue;
            }
            taskList.add(extensionTask);
        }
        return taskList;
    }

    private void registerJar(@NotNull Project project, @NotNull ExtensionTask task, @NotNull JarInfo jarInfo) {
        JarManager jarManager = new JarManager(jarInfo, JarUpdateServiceLocal.parentDisposable);
        // The jar must be loaded before its service class can be looked up. A jar without an
        // AbstractExtensionService is unloaded and never added to the map.
        jarManager.loadJar();
        AbstractExtensionService classByLoader = jarManager.getClassByLoader(AbstractExtensionService.class);
        if (Objects.isNull(classByLoader)) {
            jarManager.unloadJar();
            return;
        }
        StartUpCondition startUpCondition = buildStartUpCondition(project, jarManager);
        try {
            // The startup hook runs only when no plugin with this id is installed, but the jar is
            // registered in the map either way.
            boolean promptMasterVersion = ExtensionUtil.getPlugin("com.huawei.common.promptmaster.java") == null;
            if(promptMasterVersion){
                classByLoader.doWhenJarStartUp(startUpCondition);

            }else{
                Log.info("[JarManagementService] User has Installed promptMaster");
            }
        } catch (Exception ex) {
            Log.info("[JarManagementService] Do When Jar Start Up error.", ex);

        } catch (Error err) {
            Log.info("[JarManagementService] Do When Jar Start Up error.", err);
        }

        // getOrDefault followed by put creates the list for a task's first jar and appends to it
        // after that.
        List<JarManager> jarManagerList = JAR_TASK_MAP.getOrDefault(task, new ArrayList<>());
        jarManagerList.add(jarManager);

        JAR_TASK_MAP.put(task, jarManagerList);
    }

    private void deregisterAllJarForTask(@NotNull Project project, @NotNull ExtensionTask task) {
        List<JarManager> jarManagerList = JAR_TASK_MAP.get(task);
        if (CollUtil.isEmpty(jarManagerList)) {
            Log.info("[JarManagementService] JarManagerList is empty. Deregister fail.");
            return;
        }
        for (JarManager jarManager : jarManagerList) {
            if (Objects.isNull(jarManager)) {
                continue;
            }
            AbstractExtensionService classByLoader = jarManager.getClassByLoader(AbstractExtensionService.class);
            // A manager without the service class is unloaded, and the return also stops
            // processing of the remaining managers in this task's list.
            if (Objects.isNull(classByLoader)) {
                jarManager.unloadJar();
                return;
            }
            StartUpCondition startUpCondition = buildStartUpCondition(project, jarManager);
            try {
                // The disposal hook gets a condition built the same way as at startup, with the
                // manager's own and parent disposables.
                classByLoader.doWhenJarDisposed(startUpCondition);
            } catch (Exception ex) {
                Log.info("[JarManagementService] Do When Jar Disposed error.", ex);
            }
            // Unloading comes after the hook, so the hook still runs with the jar's classes
            // available.
            jarManager.unloadJar();
        }
    }

    @NotNull
    private static StartUpCondition buildStartUpCondition(@NotNull Project project, @NotNull JarManager jarManager) {
        StartUpCondition startUpCondition = new StartUpCondition();
        startUpCondition.setProject(project);
        startUpCondition.setDisposable(jarManager.getDisposable());
        startUpCondition.setParentDisposable(jarManager.getParentDisposable());
        return startUpCondition;
    }
}
