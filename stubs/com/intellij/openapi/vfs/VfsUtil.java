/* Stand-in for the IntelliJ Platform's VfsUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

public class VfsUtil extends VfsUtilCore {
    /** Makes the folder and its missing parents; returns it, or null when it cannot be found afterwards. */
    public static VirtualFile createDirectories(String directoryPath) throws IOException {
        Files.createDirectories(Path.of(directoryPath));
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(directoryPath);
    }

    public static VirtualFile findFile(Path file, boolean refreshIfNeeded) {
        String path = file.toAbsolutePath().toString();
        VirtualFile found = LocalFileSystem.getInstance().findFileByPath(path);
        return found == null && refreshIfNeeded ? LocalFileSystem.getInstance().refreshAndFindFileByPath(path) : found;
    }

    public static VirtualFile findFileByURL(URL url) {
        try {
            // Only file URLs resolve; jar URLs give null, unlike the IDE.
            return LocalFileSystem.getInstance().findFileByIoFile(new File(url.toURI()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * reloadChildren is ignored and nothing is marked dirty, unlike the IDE.
     */
    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
        Runnable refresh = () -> {
            for (VirtualFile file : files) {
                if (file != null) {
                    file.refresh(false, recursive);
                }
            }
        };
        if (async) {
            com.intellij.util.concurrency.AppExecutorUtil.getAppExecutorService().execute(refresh);
        } else {
            refresh.run();
        }
    }

    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        return refreshIfNeeded ? LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
            : LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    /** The local file a jar root stands for, or the file itself. */
    public static VirtualFile getLocalFile(VirtualFile file) {
        if (file.getFileSystem() instanceof JarFileSystem) {
            VirtualFile local = ((JarFileSystem) file.getFileSystem()).getLocalByEntry(file);
            return local != null ? local : file;
        }
        return file;
    }

    /** The file's text, decoded with its charset. */
    public static String loadText(VirtualFile file) throws IOException {
        return new String(file.contentsToByteArray(), file.getCharset());
    }

    public static String pathToUrl(String path) {
        return StandardFileSystems.FILE_PROTOCOL_PREFIX + path.replace(File.separatorChar, '/');
    }
}
