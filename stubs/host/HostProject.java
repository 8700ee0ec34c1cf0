/* Part of the host stand-in: the IDE's project on a folder (the core's mock project knows no folder). */
package host;

import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.picocontainer.PicoContainer;

import java.nio.file.Path;

final class HostProject extends MockProject {
    private final Path folder;

    HostProject(PicoContainer parent, Disposable owner, Path folder) {
        super(parent, owner);
        this.folder = folder;
    }

    @Override
    public String getBasePath() {
        return folder.toString();
    }

    @Override
    public VirtualFile getBaseDir() {
        return LocalFileSystem.getInstance().findFileByPath(folder.toString());
    }

    @Override
    public String getName() {
        return folder.getFileName().toString();
    }

    /** The IDE keeps the project's settings in .idea/misc.xml; that file stands for the project. */
    @Override
    public String getProjectFilePath() {
        // Nothing here creates misc.xml, so getProjectFile may give null.
        return folder.resolve(".idea").resolve("misc.xml").toString();
    }

    @Override
    public VirtualFile getProjectFile() {
        return LocalFileSystem.getInstance().findFileByPath(getProjectFilePath());
    }
}
