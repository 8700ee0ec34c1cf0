/* The host's module model: the IDE would import the project's modules from its build file; here each project gets one
   module on its folder, with the Maven layout's source and test folders, output folders and the pom's libraries. */
package host;

import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.jps.model.java.JavaSourceRootType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class HostModule extends MockComponentManager implements Module {
    private static final Map<Project, List<HostModule>> MODULES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Project project;

    private final Path root;

    private final Entry entry = new Entry();

    private HostModule(Project project, Path root) {
        super(null, project);
        this.project = project;
        this.root = root;
    }

    /** The modules of a project: one on the project's folder. */
    public static List<HostModule> modules(Project project) {
        if (project == null || MODULES.containsKey(project)) {
            return project == null ? Collections.emptyList() : MODULES.get(project);
        }
        if (project.getBasePath() == null) {
            return Collections.emptyList();
        }
        return MODULES.computeIfAbsent(project,
            p -> Collections.singletonList(new HostModule(p, Paths.get(p.getBasePath()))));
    }

    /** The module whose folder holds the file, or null. */
    public static HostModule forFile(Project project, VirtualFile file) {
        if (file == null) {
            return null;
        }
        for (HostModule module : modules(project)) {
            if (file.getPath().startsWith(module.root.toString().replace(File.separatorChar, '/'))) {
                return module;
            }
        }
        return null;
    }

    /**
     * Puts the project's Java roots on the core's class path as the IDE's project model would: the Maven source and test
     * folders, the JDK's modules (java.base, java.sql, java.logging, java.desktop) and the jars of the pom's libraries.
     */
    public static void addJavaRoots(JavaCoreProjectEnvironment environment, VirtualFile base) {
        registerJavaExtensionPoints();
        com.intellij.mock.MockApplication application = (com.intellij.mock.MockApplication) com.intellij.openapi.application.ApplicationManager.getApplication();
        if (application.getService(com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService.class) == null) {
            application.registerService(com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService.class,
                new com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService.DefaultImpl());
        }
        com.intellij.mock.MockProject project = environment.getProject();
        if (!project.getExtensionArea().hasExtensionPoint(com.intellij.psi.PsiElementFinder.EP.getName())) {
            com.intellij.core.CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                com.intellij.psi.PsiElementFinder.EP.getName(), com.intellij.psi.PsiElementFinder.class);
            project.getExtensionArea().getExtensionPoint(com.intellij.psi.PsiElementFinder.EP.getName())
                .registerExtension(new com.intellij.psi.impl.PsiElementFinderImpl(project), project);
        }
        if (!project.getExtensionArea().hasExtensionPoint(com.intellij.lang.jvm.facade.JvmElementProvider.EP_NAME.getName())) {
            com.intellij.core.CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                com.intellij.lang.jvm.facade.JvmElementProvider.EP_NAME.getName(), com.intellij.lang.jvm.facade.JvmElementProvider.class);
        }
        if (application.getService(com.intellij.psi.util.JavaClassSupers.class) == null) {
            application.registerService(com.intellij.psi.util.JavaClassSupers.class, new com.intellij.psi.impl.JavaClassSupersImpl());
        }
        if (!application.getExtensionArea().hasExtensionPoint(com.intellij.psi.impl.source.tree.TreeGenerator.EP_NAME.getName())) {
            com.intellij.core.CoreApplicationEnvironment.registerApplicationExtensionPoint(
                com.intellij.psi.impl.source.tree.TreeGenerator.EP_NAME, com.intellij.psi.impl.source.tree.TreeGenerator.class);
            application.getExtensionArea().getExtensionPoint(com.intellij.psi.impl.source.tree.TreeGenerator.EP_NAME)
                .registerExtension(new com.intellij.psi.impl.source.tree.JavaTreeGenerator(), application);
        }
        if (project.getService(com.intellij.psi.PsiNameHelper.class) == null) {
            project.registerService(com.intellij.psi.PsiNameHelper.class, new com.intellij.psi.impl.PsiNameHelperImpl(project));
        }
        if (project.getService(com.intellij.core.CoreJavaFileManager.class) == null) {
            project.registerService(com.intellij.core.CoreJavaFileManager.class,
                (com.intellij.core.CoreJavaFileManager) project.getService(com.intellij.psi.impl.file.impl.JavaFileManager.class));
        }
        if (base == null) {
            return;
        }
        for (String folder : new String[] {"src/main/java", "src/test/java"}) {
            VirtualFile root = base.findFileByRelativePath(folder);
            if (root != null) {
                environment.addSourcesToClasspath(root);
            }
        }
        org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem jrt = new org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem();
        for (String module : new String[] {"java.base", "java.sql", "java.logging", "java.desktop"}) {
            VirtualFile root = jrt.findFileByPath(System.getProperty("java.home") + "!/modules/" + module);
            if (root != null) {
                environment.addSourcesToClasspath(root);
            }
        }
        HostModule module = new HostModule(environment.getProject(), Paths.get(base.getPath()));
        MODULES.put(environment.getProject(), Collections.singletonList(module));
        for (OrderEntry entry : module.getLibraries()) {
            for (VirtualFile jar : ((LibraryOrderEntry) entry).getLibrary().getFiles(OrderRootType.CLASSES)) {
                environment.addJarToClassPath(new File(jar.getPath()));
            }
        }
    }

    /** Extension points the core's Java PSI asks for when it resolves members (the IDE declares them; none is extended here). */
    private static void registerJavaExtensionPoints() {
        Object[][] points = {
            {com.intellij.psi.augment.PsiAugmentProvider.EP_NAME, com.intellij.psi.augment.PsiAugmentProvider.class},
            {com.intellij.psi.impl.compiled.ClsCustomNavigationPolicy.EP_NAME, com.intellij.psi.impl.compiled.ClsCustomNavigationPolicy.class},
            {com.intellij.lang.MetaLanguage.EP_NAME, com.intellij.lang.MetaLanguage.class},
            {com.intellij.codeInsight.runner.JavaMainMethodProvider.EP_NAME, com.intellij.codeInsight.runner.JavaMainMethodProvider.class},
            {com.intellij.codeInsight.ContainerProvider.EP_NAME, com.intellij.codeInsight.ContainerProvider.class},
            {com.intellij.psi.FileContextProvider.EP_NAME, com.intellij.psi.FileContextProvider.class},
            {com.intellij.psi.JavaModuleSystem.EP_NAME, com.intellij.psi.JavaModuleSystem.class},
            {com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider.EP_NAME, com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider.class},
        };
        com.intellij.openapi.extensions.ExtensionsArea area = com.intellij.openapi.application.ApplicationManager.getApplication().getExtensionArea();
        for (Object[] point : points) {
            com.intellij.openapi.extensions.ExtensionPointName<?> name = (com.intellij.openapi.extensions.ExtensionPointName<?>) point[0];
            if (!area.hasExtensionPoint(name.getName())) {
                com.intellij.core.CoreApplicationEnvironment.registerApplicationExtensionPoint(
                    (com.intellij.openapi.extensions.ExtensionPointName) name, (Class) point[1]);
            }
        }
    }

    private static VirtualFile find(Path path) {
        return LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public String getName() {
        return root.getFileName().toString();
    }

    public Path getRoot() {
        return root;
    }

    public ContentEntry getContentEntry() {
        return entry;
    }

    public CompilerModuleExtension getCompilerExtension() {
        return new CompilerModuleExtension() {
            @Override
            public VirtualFile getCompilerOutputPath() {
                return find(root.resolve("target/classes"));
            }

            @Override
            public VirtualFile getCompilerOutputPathForTests() {
                return find(root.resolve("target/test-classes"));
            }
        };
    }

    /**
     * The pom's dependencies and theirs as libraries named "Maven: group:artifact:version", with their jars from the
     * local repository.
     */
    public List<OrderEntry> getLibraries() {
        List<OrderEntry> libraries = new ArrayList<>();
        for (String[] library : HostMavenRepository.libraries(root.resolve("pom.xml"))) { // theirs too, as imported
            libraries.add(new MavenLibrary(library[0], library[1], library[2]));
        }
        return libraries;
    }

    /**
     * Adds a dependency to the module's pom.xml unless one with the same group and artifact is there; one add at a
     * time, as each reads and rewrites the whole file.
     */
    public synchronized void addMavenDependency(String group, String artifact, String version, String scope) {
        Path pomFile = root.resolve("pom.xml");
        try {
            if (!Files.exists(pomFile)) {
                return;
            }
            for (OrderEntry entry : getLibraries()) {
                MavenLibrary library = (MavenLibrary) entry;
                if (library.group.equals(group) && library.artifact.equals(artifact)) {
                    return;
                }
            }
            String text = Files.readString(pomFile, StandardCharsets.UTF_8);
            String dependency = "    <dependency><groupId>" + group + "</groupId><artifactId>" + artifact
                + "</artifactId>" + (version == null ? "" : "<version>" + version + "</version>")
                + (scope == null ? "" : "<scope>" + scope + "</scope>") + "</dependency>\n    ";
            int end = text.indexOf("</dependencies>");
            if (end < 0) {
                end = text.lastIndexOf("</project>");
                dependency = "<dependencies>\n" + dependency + "</dependencies>\n";
            }
            if (end >= 0) {
                Files.writeString(pomFile, text.substring(0, end) + dependency + text.substring(end),
                    StandardCharsets.UTF_8);
                Host.print("file", "written " + pomFile);
            }
        } catch (java.io.IOException e) {
            Host.print("error", "pom not changed: " + e.getMessage());
        }
    }

    @Override
    public GlobalSearchScope getModuleScope() {
        return GlobalSearchScope.projectScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithLibrariesScope() {
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithDependenciesScope() {
        return GlobalSearchScope.projectScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
        // The includeTests argument is ignored here, so the scope always covers the whole project
        // and its libraries. In IntelliJ, passing false leaves the module's test sources out of
        // this scope.
        return GlobalSearchScope.allScope(project);
    }

    @Override
    public GlobalSearchScope getModuleWithDependentsScope() {
        return GlobalSearchScope.projectScope(project);
    }

    @Override
    public GlobalSearchScope getModuleTestsWithDependentsScope() {
        return GlobalSearchScope.projectScope(project);
    }

    @Override
    public GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
        // The includeTests argument is ignored here as well, and the whole project and its
        // libraries are always returned. In IntelliJ, the runtime scope leaves test sources out
        // when includeTests is false.
        return GlobalSearchScope.allScope(project);
    }

    private final class Entry implements ContentEntry {
        @Override
        public VirtualFile getFile() {
            return find(root);
        }

        @Override
        public String getUrl() {
            return "file://" + root.toString().replace(File.separatorChar, '/');
        }

        @Override
        public SourceFolder[] getSourceFolders() {
            // This always gives the same two Maven folders, whether or not they exist on disk or
            // were ever added. In IntelliJ, a content entry lists only the source folders that are
            // configured for it.
            return new SourceFolder[] {
                new Folder("src/main/java", JavaSourceRootType.SOURCE),
                new Folder("src/test/java", JavaSourceRootType.TEST_SOURCE)
            };
        }

        @Override
        public List<SourceFolder> getSourceFolders(JavaSourceRootType type) {
            List<SourceFolder> folders = new ArrayList<>();
            for (SourceFolder folder : getSourceFolders()) {
                if (folder.getRootType() == type) {
                    folders.add(folder);
                }
            }
            return folders;
        }

        @Override
        public SourceFolder addSourceFolder(VirtualFile file, JavaSourceRootType type) {
            // This only wraps the file's path, taken relative to the module folder, in a new
            // folder object. Unlike IntelliJ, which adds the folder to the content entry,
            // getSourceFolders keeps returning only its fixed pair afterwards.
            return new Folder(root.relativize(Paths.get(file.getPath())).toString(), type);
        }
    }

    private final class Folder implements SourceFolder {
        private final String relative;

        private final JavaSourceRootType type;

        Folder(String relative, JavaSourceRootType type) {
            this.relative = relative;
            this.type = type;
        }

        @Override
        public VirtualFile getFile() {
            return find(root.resolve(relative));
        }

        @Override
        public String getUrl() {
            return "file://" + root.resolve(relative).toString().replace(File.separatorChar, '/');
        }

        @Override
        public JavaSourceRootType getRootType() {
            return type;
        }

        @Override
        public boolean isTestSource() {
            return type.isForTests();
        }
    }

    private static final class MavenLibrary implements LibraryOrderEntry, Library {
        private final String group;

        private final String artifact;

        private final String version;

        MavenLibrary(String group, String artifact, String version) {
            this.group = group;
            this.artifact = artifact;
            this.version = version;
        }

        @Override
        public Library getLibrary() {
            return this;
        }

        @Override
        public String getLibraryName() {
            return "Maven: " + group + ":" + artifact + ":" + version;
        }

        @Override
        public String getName() {
            return getLibraryName();
        }

        @Override
        public String getPresentableName() {
            return getLibraryName();
        }

        @Override
        public VirtualFile[] getFiles(OrderRootType rootType) {
            if (rootType != OrderRootType.CLASSES || version == null) {
                return VirtualFile.EMPTY_ARRAY;
            }
            Path jar = HostMavenRepository.folder(group, artifact, version).resolve(artifact + "-" + version + ".jar");
            VirtualFile file = Files.exists(jar) ? find(jar) : null;
            return file == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[] {file};
        }
    }
}
