/* Stand-in for the IntelliJ Platform's ProjectFileIndex (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import host.HostModule;

import org.jetbrains.jps.model.java.JavaSourceRootType;

import java.util.Set;

/** Answers where a file lies from the host modules' content and source folders. */
public class ProjectFileIndex {
    private final Project project;

    public ProjectFileIndex(Project project) {
        this.project = project;
    }

    /**
     * Each call builds a new index that reads the host modules afresh, so nothing is cached
     * between calls.
     */
    public static ProjectFileIndex getInstance(Project project) {
        return new ProjectFileIndex(project);
    }

    private SourceFolder sourceFolderOf(VirtualFile file) {
        if (file == null) {
            return null;
        }
        for (HostModule module : HostModule.modules(project)) {
            for (SourceFolder folder : module.getContentEntry().getSourceFolders()) {
                if (folder.getFile() != null && VfsUtilCore.isAncestor(folder.getFile(), file, false)) {
                    return folder;
                }
            }
        }
        return null;
    }

    /** Visits the files and folders of the project folder (hidden ones left out) until the iterator returns false. */
    public boolean iterateContent(ContentIterator iterator) {
        String base = project.getBasePath();
        VirtualFile root = base == null ? null : com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(base);
        if (root == null) {
            return true;
        }
        return VfsUtilCore.iterateChildrenRecursively(root, file -> !file.getName().startsWith("."),
            iterator::processFile);
    }

    public VirtualFile getContentRootForFile(VirtualFile file) {
        for (HostModule module : HostModule.modules(project)) {
            VirtualFile root = module.getContentEntry().getFile();
            if (root != null && file != null && VfsUtilCore.isAncestor(root, file, false)) {
                return root;
            }
        }
        return null;
    }

    public VirtualFile getSourceRootForFile(VirtualFile file) {
        SourceFolder folder = sourceFolderOf(file);
        return folder == null ? null : folder.getFile();
    }

    public VirtualFile getClassRootForFile(VirtualFile file) {
        if (file == null) {
            return null;
        }
        for (HostModule module : HostModule.modules(project)) {
            for (OrderEntry entry : module.getLibraries()) {
                for (VirtualFile root : ((LibraryOrderEntry) entry).getLibrary().getFiles(OrderRootType.CLASSES)) {
                    if (VfsUtilCore.isAncestor(root, file, false)) {
                        return root;
                    }
                    if (file.getPath().startsWith(root.getPath() + "!/")) { // a class in the library's jar: its root
                        return host.HostJarFileSystem.wrap(
                            com.intellij.openapi.vfs.StandardFileSystems.jar().findFileByPath(root.getPath() + "!/"));
                    }
                }
            }
        }
        return null;
    }

    public boolean isInContent(VirtualFile file) {
        return getContentRootForFile(file) != null;
    }

    public boolean isInSourceContent(VirtualFile file) {
        return sourceFolderOf(file) != null;
    }

    /**
     * Library membership is checked against the libraries' CLASSES roots here, while the platform
     * checks library source roots.
     */
    public boolean isInSource(VirtualFile file) {
        return isInSourceContent(file) || getClassRootForFile(file) != null;
    }

    public boolean isInTestSourceContent(VirtualFile file) {
        SourceFolder folder = sourceFolderOf(file);
        return folder != null && folder.isTestSource();
    }

    public boolean isUnderSourceRootOfType(VirtualFile file, Set<JavaSourceRootType> rootTypes) {
        SourceFolder folder = sourceFolderOf(file);
        return folder != null && rootTypes.contains(folder.getRootType());
    }
}
