/* Stand-in for the IntelliJ Platform's JavaParameters (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.configurations;

import com.intellij.execution.CantRunException;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathsList;

/** What a Java process is started with: JDK, class path, main class, VM and program parameters. */
public class JavaParameters {
    public static final int JDK_AND_CLASSES_AND_TESTS = 7;

    private final PathsList classPath = new PathsList();

    private final ParametersList vmParameters = new ParametersList();

    private final ParametersList programParameters = new ParametersList();

    private String mainClass;

    private String jdkPath;

    /** Takes the module's output folders and libraries, and the JDK the host runs on. */
    public void configureByModule(Module module, int classPathType) throws CantRunException {
        // The classPathType argument is ignored, and only output folders and library class roots
        // are added, not those of dependent modules as the platform adds them.
        if (module == null) {
            throw new CantRunException("No module to run in");
        }
        // Takes the host's Java home rather than the module's SDK, as the platform would.
        jdkPath = System.getProperty("java.home");
        CompilerModuleExtension output = ModuleRootManager.getInstance(module).getModuleExtension(CompilerModuleExtension.class);
        if (output != null) {
            if (output.getCompilerOutputPathForTests() != null) {
                classPath.add(output.getCompilerOutputPathForTests().getPath());
            }
            if (output.getCompilerOutputPath() != null) {
                classPath.add(output.getCompilerOutputPath().getPath());
            }
        }
        for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
            if (entry instanceof LibraryOrderEntry) {
                for (VirtualFile file : ((LibraryOrderEntry) entry).getLibrary().getFiles(OrderRootType.CLASSES)) {
                    classPath.add(file.getPath());
                }
            }
        }
    }

    public PathsList getClassPath() {
        return classPath;
    }

    public ParametersList getVMParametersList() {
        return vmParameters;
    }

    public ParametersList getProgramParametersList() {
        return programParameters;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getMainClass() {
        return mainClass;
    }

    public String getJdkPath() throws CantRunException {
        if (jdkPath == null) {
            throw new CantRunException("No JDK specified");
        }
        return jdkPath;
    }
}
