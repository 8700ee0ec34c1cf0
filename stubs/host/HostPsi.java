/*
 * Part of the host stand-in: what the IDE sets up so that a plug-in can edit PSI trees (replace, add, delete) and have
 * its language plug-ins' files parsed. The core environment alone leaves these out.
 */
package host;

import com.huawei.ace.language.psi.JavaScriptParserDefinition;
import com.huawei.ace.language.psi.lang.TypeScriptFileType;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.lang.ASTNode;
import com.intellij.mock.MockProject;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.source.codeStyle.CodeStyleManagerImpl;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;

final class HostPsi {
    private HostPsi() {
    }

    /** Before the project is made: extension points and application services. */
    static void registerApplication(CoreApplicationEnvironment appEnv) {
        // the ArkTS language plug-in (stand-in in stubs/com/huawei/ace)
        appEnv.registerFileType(TypeScriptFileType.INSTANCE, "ets");
        appEnv.registerFileType(TypeScriptFileType.INSTANCE, "ts");
        appEnv.registerParserDefinition(new JavaScriptParserDefinition());
        // the C/C++ language plug-in (stand-in in stubs/com/jetbrains/cidr)
        for (String extension : new String[] {"c", "cc", "cpp", "cxx", "h", "hh", "hpp"}) {
            appEnv.registerFileType(com.jetbrains.cidr.lang.OCFileType.INSTANCE, extension);
        }
        appEnv.registerParserDefinition(new com.jetbrains.cidr.lang.parser.OCParserDefinition());
        appEnv.addExplicitExtension(com.intellij.lang.LanguageTokenSeparatorGenerators.INSTANCE,
            com.jetbrains.cidr.lang.OCLanguage.INSTANCE, new com.jetbrains.cidr.lang.parser.OCTokenSeparatorGenerator());
        // the OpenHarmony C/C++ plug-in's go-to-declaration (stand-in in stubs/com/huawei/histudio)
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
            com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler.EP_NAME,
            com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler.class);
        appEnv.addExtension(com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler.EP_NAME,
            new com.huawei.histudio.cpp.lsp.CppGotoDeclarationHandler());
        // the Go language plug-in (stand-in in stubs/com/goide)
        appEnv.registerFileType(com.goide.GoFileType.INSTANCE, "go");
        appEnv.registerParserDefinition(new com.goide.parser.GoParserDefinition());
        // the Python plug-in (stand-in in stubs/com/jetbrains/python)
        appEnv.registerFileType(com.jetbrains.python.PythonFileType.INSTANCE, "py");
        appEnv.registerParserDefinition(new com.jetbrains.python.parser.PyParserDefinition());
        // the Java plug-in's decompiler of compiled classes: a .class file's document is its decompiled text
        appEnv.addExplicitExtension(com.intellij.openapi.fileTypes.BinaryFileTypeDecompilers.getInstance(),
            com.intellij.ide.highlighter.JavaClassFileType.INSTANCE,
            new com.intellij.psi.impl.compiled.ClassFileDecompiler());
        appEnv.getApplication().registerService(com.intellij.psi.codeStyle.JavaFileCodeStyleFacadeFactory.class,
            (com.intellij.psi.codeStyle.JavaFileCodeStyleFacadeFactory) file ->
                new com.intellij.core.CoreJavaFileCodeStyleFacade());
        // the IDE's bundled JSON support: JSON files are text documents (settings files the plug-in edits)
        appEnv.registerFileType(com.intellij.openapi.fileTypes.PlainTextFileType.INSTANCE, "json");
        // the IDE detects the type of a file no name claims from its content: text is plain text (e.g. the code agent's
        // copies of the originals, NAME.modify, which its diff preview reads)
        FileTypeRegistry named = FileTypeRegistry.getInstance();
        FileTypeRegistry detecting = new HostFileTypes(named);
        FileTypeRegistry.setInstanceSupplier(() -> detecting);
        appEnv.getApplication().getPicoContainer().unregisterComponent(
            com.intellij.openapi.fileEditor.FileDocumentManager.class.getName());
        appEnv.getApplication().registerService(com.intellij.openapi.fileEditor.FileDocumentManager.class,
            new HostFileDocumentManager());
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeCopyHandler.EP_NAME, TreeCopyHandler.class);
        // a file added to a directory is handed to these (the IDE's own: none for the host's languages)
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
            new com.intellij.openapi.extensions.ExtensionPointName<>("com.intellij.updateAddedFileProcessor"),
            com.intellij.psi.impl.file.UpdateAddedFileProcessor.class);
        // the document commits of the PSI document manager (made with the project): the host commits each typed change itself
        // (no background commits); a commit reparses the document's file as the IDE's commit thread does
        try {
            var commits = Class.forName("com.intellij.psi.impl.DocumentCommitThread").getDeclaredConstructor();
            commits.setAccessible(true);
            var thread = (com.intellij.psi.impl.DocumentCommitProcessor) commits.newInstance();
            appEnv.getApplication().registerService(com.intellij.psi.impl.DocumentCommitProcessor.class,
                new com.intellij.psi.impl.DocumentCommitProcessor() {
                    @Override
                    public void commitSynchronously(com.intellij.openapi.editor.Document document,
                        com.intellij.openapi.project.Project project, PsiFile psiFile) {
                        thread.commitSynchronously(document, project, psiFile);
                    }

                    // Ignored: the IDE commits in the background, while here only synchronous
                    // commits reparse.
                    @Override
                    public void commitAsynchronously(com.intellij.openapi.project.Project project,
                        com.intellij.psi.impl.PsiDocumentManagerBase manager,
                        com.intellij.openapi.editor.Document document, Object reason,
                        com.intellij.openapi.application.ModalityState modality,
                        com.intellij.psi.FileViewProvider viewProvider) {
                    }
                });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        appEnv.getApplication().registerService(com.intellij.ide.util.PropertiesComponent.class,
            new com.intellij.ide.util.PropertiesComponentImpl());
        appEnv.getApplication().registerService(com.intellij.ui.content.ContentFactory.class,
            new com.intellij.ui.content.ContentFactory());
        appEnv.getApplication().registerService(IndentHelper.class, new IndentHelper() {
            // Always 0, where the IDE measures the indent from the whitespace before the element.
            @Override
            public int getIndent(PsiFile file, ASTNode element) {
                return 0;
            }

            @Override
            public int getIndent(PsiFile file, ASTNode element, boolean includeNonSpace) {
                return 0;
            }
        });
    }

    /** Project services that PSI edits go through. */
    static void registerProject(MockProject project) {
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
            com.intellij.psi.impl.PsiTreeChangePreprocessor.EP.getName(), com.intellij.psi.impl.PsiTreeChangePreprocessor.class);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), "com.intellij.psi.treeChangeListener",
            com.intellij.psi.PsiTreeChangeListener.class);
        // the project compiled classes are decompiled with (the IDE's default project; the host has one project)
        ((com.intellij.mock.MockApplication) com.intellij.openapi.application.ApplicationManager.getApplication())
            .registerService(com.intellij.openapi.project.DefaultProjectFactory.class,
                new com.intellij.openapi.project.DefaultProjectFactory() {
                    // This project stands in as the default project, which the IDE keeps separate
                    // from every opened one.
                    @Override
                    public com.intellij.openapi.project.Project getDefaultProject() {
                        return project;
                    }
                });
        project.registerService(PomModel.class, new Pom());
        project.registerService(CodeStyleManager.class, new CodeStyleManagerImpl(project));
        // the IDE's Java import optimizer in place of the core's, which leaves imports as they are
        project.getPicoContainer().unregisterComponent(com.intellij.psi.codeStyle.JavaCodeStyleManager.class.getName());
        project.registerService(com.intellij.psi.codeStyle.JavaCodeStyleManager.class, new HostJavaCodeStyleManager());
        project.registerService(com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager.class,
            com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager.class);
    }

    /** Runs each change of a tree as one PSI modification. */
    private static final class Pom extends UserDataHolderBase implements PomModel {
        private final TreeAspect treeAspect = new TreeAspect();

        @Override
        public <T extends PomModelAspect> T getModelAspect(Class<T> aspect) {
            return aspect.isInstance(treeAspect) ? aspect.cast(treeAspect) : null;
        }

        @Override
        public void runTransaction(PomTransaction transaction) {
            DebugUtil.performPsiModification("host", transaction::run);
        }
    }

    /** The core's file types by name; a local file no name claims is plain text when its content is text. */
    private static final class HostFileTypes extends FileTypeRegistry {
        private final FileTypeRegistry named;

        HostFileTypes(FileTypeRegistry named) {
            this.named = named;
        }

        @Override
        public boolean isFileIgnored(VirtualFile file) {
            return named.isFileIgnored(file);
        }

        @Override
        public FileType[] getRegisteredFileTypes() {
            return named.getRegisteredFileTypes();
        }

        @Override
        public FileType getFileTypeByFile(VirtualFile file) {
            FileType type = named.getFileTypeByFile(file);
            if (type != UnknownFileType.INSTANCE || file.isDirectory()
                || !file.isInLocalFileSystem() || file.getLength() > 1 << 20) {
                return type;
            }
            try {
                for (byte b : file.contentsToByteArray()) {
                    if (b == 0) {
                        return type;
                    }
                }
                return PlainTextFileType.INSTANCE;
            } catch (java.io.IOException e) {
                return type;
            }
        }

        @Override
        public FileType getFileTypeByFileName(String name) {
            return named.getFileTypeByFileName(name);
        }

        @Override
        public FileType findFileTypeByName(String name) {
            return named.findFileTypeByName(name);
        }
    }
}
