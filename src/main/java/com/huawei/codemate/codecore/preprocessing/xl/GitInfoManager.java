/*
 * Keeps a static, thread-safe cache keyed by project and then by file, each file mapping to lists
 * of file lists.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GitInfoManager {
    public static final Map<Project, Map<VirtualFile, List<List<VirtualFile>>>> gitInfoCache = new ConcurrentHashMap<>();

}
