/*
 * Keeps metadata.properties in a project's expertises folder in step with .mdc files created,
 * copied, deleted, moved or renamed there. prepareChange runs before the file system change. It
 * keeps non-content events on .mdc files, maps each to the open project whose expertises folder
 * holds it, and records the path at that moment. After the change, the returned applier loads the
 * stored metadata array from ProjectExpertState and adds, removes or updates entries per event. It
 * then writes the array back as a projectExpert= line.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.rule.RuleSetting;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpertiseFileListener implements AsyncFileListener {
    private static final Logger log = LoggerFactory.getLogger(ExpertiseFileListener.class);

    /**
     * Appended to a project base path to form the expertises folder, and used as a plain string
     * prefix when matching event paths.
     */
    private static final String EXPERTISES_FILE_PATH = "/" + VersionUtil.getProjectLevelRootName() + "/complex_code_task/expertises";

    @Nullable
    @Override
    public ChangeApplier prepareChange(@NotNull List<? extends @NotNull VFileEvent> events) {
        // Events are grouped per project, so each project's metadata is read and written once per
        // batch.
        Map<Project, List<EventInfo>> projectsToUpdate = new HashMap<>();

        for (VFileEvent event : events) {
            if (isRelevantEvent(event)) {
                Project project = getProjectForEvent(event);
                if (project != null) {
                    projectsToUpdate.computeIfAbsent(project, k -> new ArrayList<>()).add(new EventInfo(event));
                }
            }
        }

        if (!projectsToUpdate.isEmpty()) {
            return new ChangeApplier() {
                @Override
                public void afterVfsChange() {
                    for (Map.Entry<Project, List<EventInfo>> entry : projectsToUpdate.entrySet()) {
                        updateMetadata(entry.getKey(), entry.getValue());
                    }
                }
            };
        }

        // Returning null tells the platform that this batch needs no follow-up work.
        return null;
    }

    private boolean isRelevantEvent(VFileEvent event) {
        // Skip changes in file content
        if (event instanceof VFileContentChangeEvent) {
            return false;
        }

        // File created event: relevant when the path ends with mdc
        if (event instanceof VFileCreateEvent) {
            // A created file does not exist yet, so the path is built from parent and child name,
            // and only its trailing mdc letters are checked, not an extension.
            return getPath(event).endsWith("mdc");
        }

        VirtualFile file = event.getFile();

        // Other events: relevant when the file has the mdc extension
        return file != null && "mdc".equals(file.getExtension());
    }

    /**
     * Returns the first open project whose base path plus the expertises folder prefixes the event
     * path. For a move, the old and new parent paths are also tested, so a file moved into or out
     * of the folder is caught. Null means the event is dropped.
     */
    private Project getProjectForEvent(VFileEvent event) {
        String path = getPath(event);

        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            String basePath = project.getBasePath();
            if (basePath != null && path.startsWith(basePath + EXPERTISES_FILE_PATH)) {
                return project;
            }
        }

        // Move an expertise file to other directories or move other files to expertises folder
        if (event instanceof VFileMoveEvent) {
            VFileMoveEvent moveEvent = (VFileMoveEvent) event;
            String oldPath = getOldPath(moveEvent);
            String newPath = getNewPath(moveEvent);
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                String basePath = project.getBasePath();
                if (basePath != null && (oldPath.startsWith(basePath + EXPERTISES_FILE_PATH) ||
                        newPath.startsWith(basePath + EXPERTISES_FILE_PATH))) {
                    return project;
                }
            }
        }

        return null;
    }

    private void updateMetadata(Project project, List<EventInfo> events) {
        String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
        VirtualFile expertiseDir = LocalFileSystem.getInstance().findFileByPath(expertiseDirPath);
        if (expertiseDir != null && expertiseDir.isDirectory()) {
            VirtualFile metadataFile = expertiseDir.findChild("metadata.properties");
            if (metadataFile == null) {
                return;
            }
            try {
                String content = ProjectExpertState.getInstance(project).getValue("projectExpert");
                // Parsing starts at the first '[', so a value like projectExpert=[...] reads as
                // the array; a value without '[' starts from an empty array.
                JSONArray metadata = content.contains("[") ? JSON.parseArray(content.substring(content.indexOf('['))) : new JSONArray();
                for (EventInfo eventInfo : events) {
                    VFileEvent event = eventInfo.event;
                    String path = eventInfo.path;
                    // A move whose old path lies in the folder takes this branch first, even when
                    // its new path is also inside, so its entry is removed.
                    if (event instanceof VFileDeleteEvent || isMoveOut(event, project)) {
                        // Relative paths keep their leading slash: base /home/u/proj with
                        // /home/u/proj/x/a.mdc gives /x/a.mdc. That is compared with each stored
                        // filePath after separators become / and // collapses to /.
                        String relativePath = path.substring(project.getBasePath().length());
                        for (Object obj : metadata) {
                            JSONObject entry = (JSONObject) obj;
                            if (relativePath.equals(entry.getString("filePath").replace(File.separator, "/").replace("//", "/"))) {
                                metadata.remove(obj);
                                // Breaking right after remove leaves the loop before the iterator
                                // sees the changed list, and removes at most one entry per event.
                                break;
                            }
                        }
                    } else if (event instanceof VFileCreateEvent) {
                        String name = event.getFile().getNameWithoutExtension();
                        boolean alreadyIn = metadata.stream().anyMatch(entry -> ((JSONObject) entry).getString("name").equals(name));
                        // A name already listed ends the whole update here: later events in the
                        // batch are skipped and nothing is written.
                        if (alreadyIn) {
                            return;
                        }
                        String relativePath = path.substring(project.getBasePath().length());
                        metadata.add(buildNewEntry(relativePath, name, "Manual"));
                    } else if (event instanceof VFileCopyEvent) {
                        // Copies are added without the name check that creates use, named by the
                        // new child name without its extension.
                        String name = FilenameUtils.getBaseName(((VFileCopyEvent) event).getNewChildName());
                        String relativePath = path.substring(project.getBasePath().length());
                        metadata.add(buildNewEntry(relativePath, name, "Manual"));
                    } else if (isMoveIn(event, project)) {
                        // The entry takes the destination path, built from the move's new parent
                        // and the file name.
                        String newPath = getNewPath(event);
                        String relativePath = newPath.substring(project.getBasePath().length());
                        metadata.add(buildNewEntry(relativePath, event.getFile().getNameWithoutExtension(), "Manual"));
                    } else if (event instanceof VFilePropertyChangeEvent && "name".equals(((VFilePropertyChangeEvent) event).getPropertyName())) {
                        String oldPath = getOldPath(event);
                        String oldRelativePath = oldPath.substring(project.getBasePath().length());
                        String newPath = getNewPath(event);
                        String newName = event.getFile().getNameWithoutExtension();
                        boolean alreadyIn = metadata.stream().anyMatch(entry -> ((JSONObject) entry).getString("name").equals(newName));
                        if (alreadyIn) {
                            return;
                        }
                        for (Object obj : metadata) {
                            JSONObject entry = (JSONObject) obj;
                            if (oldRelativePath.equals(entry.getString("filePath").replace(File.separator, "/").replace("//", "/"))) {
                                entry.put("filePath", newPath.substring(project.getBasePath().length()));
                                entry.put("name", newName);
                                break;
                            }
                        }
                    }
                }
                // Separators in the whole serialized text become / and doubled slashes collapse,
                // so stored filePath values use forward slashes.
                String newContent = "projectExpert=" + metadata.toJSONString().replace(File.separator, "/").replace("//", "/");
                metadataFile.setBinaryContent(newContent.getBytes(StandardCharsets.UTF_8));
                RuleSetting.getProjectRuleList(project);
            } catch (Exception e) {
                log.error("expertise metadata update failed due to: {}", e.getMessage());
            }
        }
    }

    private boolean isMoveIn(VFileEvent event, Project project) {
        if (event instanceof VFileMoveEvent) {
            String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
            String newPath = getNewPath(event);
            return newPath.startsWith(expertiseDirPath);
        }
        return false;
    }

    private boolean isMoveOut(VFileEvent event, Project project) {
        if (event instanceof VFileMoveEvent) {
            String expertiseDirPath = project.getBasePath() + EXPERTISES_FILE_PATH;
            String oldPath = getOldPath(event);
            return oldPath.startsWith(expertiseDirPath);
        }
        return false;
    }

    // The platform core's file events have no path getters; the paths are built from the event's parent and name.
    private static String getPath(VFileEvent event) {
        if (event instanceof VFileCreateEvent create) {
            return create.getParent().getPath() + "/" + create.getChildName();
        }
        if (event instanceof VFileCopyEvent copy) {
            return copy.getNewParent().getPath() + "/" + copy.getNewChildName();
        }
        return event.getFile().getPath();
    }

    /**
     * Called only for rename and move events: a rename joins the parent with the old name, and a
     * move joins the old parent with the current name. Any other event type fails the cast.
     */
    private static String getOldPath(VFileEvent event) {
        if (event instanceof VFilePropertyChangeEvent change) {
            return change.getFile().getParent().getPath() + "/" + change.getOldValue();
        }
        return ((VFileMoveEvent) event).getOldParent().getPath() + "/" + event.getFile().getName();
    }

    private static String getNewPath(VFileEvent event) {
        if (event instanceof VFilePropertyChangeEvent change) {
            return change.getFile().getParent().getPath() + "/" + change.getNewValue();
        }
        return ((VFileMoveEvent) event).getNewParent().getPath() + "/" + event.getFile().getName();
    }

    private JSONObject buildNewEntry(String filePath, String name, String triggerType) {
        JSONObject newEntry = new JSONObject();
        newEntry.put("filePath", filePath);
        newEntry.put("name", name);
        newEntry.put("triggerType", triggerType);
        return newEntry;
    }

    /**
     * The path is captured when prepareChange runs, before the change applies, and afterVfsChange
     * uses it to match deleted or moved files.
     */
    private static class EventInfo {
        VFileEvent event;
        String path;

        EventInfo(VFileEvent event) {
            this.event = event;
            this.path = getPath(event);
        }
    }
}
