/* Stand-in for the IntelliJ Platform's ModuleRootManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;

import host.HostModule;

import org.jetbrains.jps.model.java.JavaSourceRootType;

import java.util.ArrayList;
import java.util.List;

/** Roots of a host module: its folder, its source and test folders, its output and its libraries. */
public class ModuleRootManager {
    private final HostModule module;

    private ModuleRootManager(HostModule module) {
        this.module = module;
    }

    public static ModuleRootManager getInstance(Module module) {
        return new ModuleRootManager((HostModule) module);
    }

    /**
     * A host module has exactly one content entry here, so the array always has length one; a
     * platform module may have none or several.
     */
    public ContentEntry[] getContentEntries() {
        return new ContentEntry[] {module.getContentEntry()};
    }

    public VirtualFile[] getContentRoots() {
        VirtualFile root = module.getContentEntry().getFile();
        return root == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[] {root};
    }

    public String[] getContentRootUrls() {
        return new String[] {module.getContentEntry().getUrl()};
    }

    public VirtualFile[] getSourceRoots() {
        List<VirtualFile> roots = new ArrayList<>();
        for (SourceFolder folder : module.getContentEntry().getSourceFolders()) {
            if (folder.getFile() != null) {
                roots.add(folder.getFile());
            }
        }
        return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }

    public List<VirtualFile> getSourceRoots(JavaSourceRootType type) {
        List<VirtualFile> roots = new ArrayList<>();
        for (SourceFolder folder : module.getContentEntry().getSourceFolders(type)) {
            if (folder.getFile() != null) {
                roots.add(folder.getFile());
            }
        }
        return roots;
    }

    public String[] getSourceRootUrls() {
        SourceFolder[] folders = module.getContentEntry().getSourceFolders();
        String[] urls = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            urls[i] = folders[i].getUrl();
        }
        return urls;
    }

    /**
     * Only the module's libraries are listed here; the platform also lists the module's own
     * sources and its JDK as order entries.
     */
    public OrderEntry[] getOrderEntries() {
        return module.getLibraries().toArray(new OrderEntry[0]);
    }

    public OrderEnumerator orderEntries() {
        return new OrderEnumerator(getOrderEntries());
    }

    /**
     * Only CompilerModuleExtension is answered; any other extension type gives null here, where
     * the platform returns the extension registered for the module.
     */
    @SuppressWarnings("unchecked")
    public <T> T getModuleExtension(Class<T> type) {
        return type == CompilerModuleExtension.class ? (T) module.getCompilerExtension() : null;
    }

    /** The order entries of a module, walked in order. */
    public static class OrderEnumerator {
        private final OrderEntry[] entries;

        OrderEnumerator(OrderEntry[] entries) {
            this.entries = entries;
        }

        public void forEach(Processor<? super OrderEntry> processor) {
            for (OrderEntry entry : entries) {
                if (!processor.process(entry)) {
                    return;
                }
            }
        }
    }
}
