/* Stand-in for the IntelliJ Platform's FileChooserDescriptor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

/** What a file chooser may pick. */
public class FileChooserDescriptor {
    private final boolean chooseFiles;

    private final boolean chooseFolders;

    private final boolean chooseMultiple;

    private String title = "";

    private String description = "";

    private boolean showFileSystemRoots = true;

    private boolean forcedToUseIdeaFileChooser;

    private com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> fileFilter;

    /**
     * The three jar flags are ignored in this stub, unlike the IDE's descriptor, which keeps them
     * and lets jars be chosen by them.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
        boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseMultiple = chooseMultiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setShowFileSystemRoots(boolean showFileSystemRoots) {
        this.showFileSystemRoots = showFileSystemRoots;
    }

    public boolean isShowFileSystemRoots() {
        return showFileSystemRoots;
    }

    public void setForcedToUseIdeaFileChooser(boolean forcedToUseIdeaFileChooser) {
        this.forcedToUseIdeaFileChooser = forcedToUseIdeaFileChooser;
    }

    public boolean isForcedToUseIdeaFileChooser() {
        return forcedToUseIdeaFileChooser;
    }

    public boolean isChooseFiles() {
        return chooseFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public boolean isChooseMultiple() {
        return chooseMultiple;
    }

    public FileChooserDescriptor withFileFilter(
        com.intellij.openapi.util.Condition<? super com.intellij.openapi.vfs.VirtualFile> filter) {
        this.fileFilter = filter;
        return this;
    }

    public boolean isFileSelectable(com.intellij.openapi.vfs.VirtualFile file) {
        if (file == null || (file.isDirectory() ? !chooseFolders : !chooseFiles)) {
            return false;
        }
        return file.isDirectory() || fileFilter == null || fileFilter.value(file);
    }
}
