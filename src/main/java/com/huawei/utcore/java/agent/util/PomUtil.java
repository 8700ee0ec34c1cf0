/*
 * Edits a module's Maven pom so PIT mutation testing runs against the class of the workflow's
 * current source method, and later puts back the pom text saved before the edit. addPitestPlugin
 * stores the pom text in the project's WorkFlowContext. Inside one write command it then makes
 * sure the pitest-maven plugin and its JUnit 5 dependency exist, and rewrites that plugin's
 * configuration to target the class and its "Test"-suffixed class. restorePitestPomFromBackup
 * reads that stored text back into the pom file and then clears it, so it relies on
 * addPitestPlugin having run first for the same project. Both find the pom through
 * MavenProjectsManager.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProjectUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.xml.XmlTag;

import java.nio.charset.StandardCharsets;

import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomConfiguration;
import org.jetbrains.idea.maven.dom.model.MavenDomDependencies;
import org.jetbrains.idea.maven.dom.model.MavenDomDependency;
import org.jetbrains.idea.maven.dom.model.MavenDomPlugin;
import org.jetbrains.idea.maven.dom.model.MavenDomPlugins;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.project.MavenProject;
import org.jetbrains.idea.maven.project.MavenProjectsManager;

/**
 * Pom Util
 */
public class PomUtil {
    /**
     * Add pitest plugin
     *
     * @param module module
     */
    public static void addPitestPlugin(Module module) {
        Project project = module.getProject();
        // 获取pom
        VirtualFile pom = getPomFileByModule(module);
        // A module that Maven does not manage is left alone, and no snapshot is stored.
        if (pom == null) {
            return;
        }
        // 获取PsiFile
        PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(pom));
        if (psiFile == null) {
            return;
        }
        // 锁定获取原始内容
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // The snapshot is taken under a read lock and before any edit, so a restore brings back
        // the exact text from before this run.
        workFlowContext.setPomContent(ReadAction.compute(psiFile::getText));
        // DOM edits need write access inside a command, and this groups them into one undoable
        // step.
        WriteCommandAction.writeCommandAction(project).run(() -> {
            MavenDomProjectModel domModel = MavenDomUtil.getMavenDomProjectModel(project, pom);
            if (domModel == null) {
                // Leaving here skips every edit, but the snapshot stored above stays in the
                // context.
                return;
            }
            // 设置插件相关属性
            MavenDomPlugins plugins = domModel.getBuild().getPlugins();
            // An existing pitest-maven plugin is reused, so repeated runs never add a second
            // plugin node.
            MavenDomPlugin plugin = addPitestMavenPlugin(plugins);
            MavenDomDependencies dependencies = plugin.getDependencies();
            addPitestJunit5PluginDependency(dependencies);
            PsiMethod psiMethod = workFlowContext.getSourceMethod();
            // The source method must be set and inside a class; for com.a.Foo, targetTests becomes
            // com.a.FooTest.
            String targetClass = psiMethod.getContainingClass().getQualifiedName();
            addPitestMavenConfiguration(plugin, targetClass, targetClass + "Test");
            // 提交并保存
            PsiDocumentManager.getInstance(project).commitDocument(psiFile.getViewProvider().getDocument());
            CommonUtil.saveAllDocuments();
        });
    }

    /**
     * 添加 pitest-maven 插件节点
     *
     * @param plugins plugins
     * @return pitest-maven 插件
     */
    private static MavenDomPlugin addPitestMavenPlugin(MavenDomPlugins plugins) {
        // 检查是否已存在
        for (MavenDomPlugin plugin : plugins.getPlugins()) {
            // Plugins match on groupId and artifactId alone, so an existing plugin keeps whatever
            // version it already declares.
            if ("org.pitest".equals(plugin.getGroupId().getStringValue())
                    && "pitest-maven".equals(plugin.getArtifactId().getStringValue())) {
                return plugin;
            }
        }
        // 添加新插件
        MavenDomPlugin plugin = plugins.addPlugin();
        plugin.getGroupId().setStringValue("org.pitest");
        plugin.getArtifactId().setStringValue("pitest-maven");
        plugin.getVersion().setStringValue("1.22.0");
        return plugin;
    }

    /**
     * 添加 pitest-junit5-plugin 依赖到指定 dependencies
     *
     * @param dependencies dependencies
     * @return pitest-junit5-plugin 依赖
     */
    private static MavenDomDependency addPitestJunit5PluginDependency(MavenDomDependencies dependencies) {
        // 检查是否已存在
        for (MavenDomDependency dependency : dependencies.getDependencies()) {
            // Dependencies match on coordinates alone, so calling this again never duplicates the
            // dependency.
            if ("org.pitest".equals(dependency.getGroupId().getStringValue())
                    && "pitest-junit5-plugin".equals(dependency.getArtifactId().getStringValue())) {
                return dependency;
            }
        }
        // 添加新依赖
        MavenDomDependency dependency = dependencies.addDependency();
        dependency.getGroupId().setStringValue("org.pitest");
        dependency.getArtifactId().setStringValue("pitest-junit5-plugin");
        dependency.getVersion().setStringValue("1.2.3");
        return dependency;
    }

    /**
     * 为 pitest-maven 插件添加 configuration 节点
     *
     * @param plugin plugin
     * @param targetClass 目标类
     * @param targetTest 目标单测类
     * @return MavenDomConfiguration
     */
    private static MavenDomConfiguration addPitestMavenConfiguration(
            MavenDomPlugin plugin, String targetClass, String targetTest) {
        MavenDomConfiguration config = plugin.getConfiguration();
        XmlTag configTag = config.getXmlTag();
        XmlTag pluginTag = plugin.getXmlTag();

        // Empty prefix and namespace create the tags unprefixed, in the pom's default namespace.
        String prefix = "";
        String namespace = "";

        // 已存在 <configuration> 时先删除
        if (configTag != null) {
            // Any existing configuration is removed, so earlier targets and other settings are
            // replaced rather than merged.
            configTag.delete();
        }

        // <configuration>
        configTag = pluginTag.createChildTag("configuration", prefix, namespace, false);

        // <targetClasses>
        XmlTag targetClasses = configTag.createChildTag("targetClasses", prefix, namespace, false);
        setParam(targetClasses, prefix, namespace, targetClass);
        configTag.addSubTag(targetClasses, false);

        // <targetTests>
        XmlTag targetTests = configTag.createChildTag("targetTests", prefix, namespace, false);
        setParam(targetTests, prefix, namespace, targetTest);
        configTag.addSubTag(targetTests, false);

        // The plugin ends up with configuration > targetClasses > param(class) and configuration >
        // targetTests > param(test class).
        pluginTag.addSubTag(configTag, false);
        return config;
    }

    /**
     * 设置标签
     *
     * @param parent parent
     * @param prefix prefix
     * @param namespace namespace
     * @param content content
     */
    private static void setParam(XmlTag parent, String prefix, String namespace, String content) {
        // Each target list gets a single param child holding content, such as the class's
        // qualified name.
        XmlTag param = parent.createChildTag("param", prefix, namespace, false);
        param.getValue().setText(content);
        parent.addSubTag(param, false);
    }

    /**
     * 获取module对应的pom文件
     *
     * @param module module
     * @return pom 文件
     */
    public static VirtualFile getPomFileByModule(Module module) {
        Project project = module.getProject();
        MavenProjectsManager mavenProjectsManager = MavenProjectsManager.getInstance(project);
        // 获取Maven项目
        MavenProject mavenProject = mavenProjectsManager.findProject(module);
        if (mavenProject != null) {
            return mavenProject.getFile();
        }
        return null;
    }

    /**
     * Restore Pom File
     *
     * @param project project
     */
    public static void restorePitestPomFromBackup(Project project) {
        try {
            WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
            PsiMethod sourceMethod = workFlowContext.getSourceMethod();
            // The module comes from the stored source method, not from a parameter, so it matches
            // the module that addPitestPlugin edited.
            Module module = ProjectUtil.getModule(sourceMethod);
            VirtualFile pom = getPomFileByModule(module);
            if (pom == null) {
                LogUtil.error("restorePomFromBackup pom is null");
                return;
            }
            String originalContent = workFlowContext.getPomContent();
            // An empty snapshot also covers a second call, because a restore clears the snapshot
            // to "".
            if (originalContent == null || originalContent.isEmpty()) {
                LogUtil.error("restorePomFromBackup originalContent is empty");
                return;
            }
            WriteCommandAction.writeCommandAction(project).run(() -> {
                try {
                    // The file's bytes are overwritten wholesale in UTF-8, with no attempt to
                    // merge the text.
                    pom.setBinaryContent(originalContent.getBytes(StandardCharsets.UTF_8));
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    CommonUtil.saveAllDocuments();
                } catch (Exception e) {
                    LogUtil.error("restorePomFromBackup fail ", e);
                }
            });
            // The snapshot is cleared even when the inner write failed and was only logged.
            workFlowContext.setPomContent("");
        } catch (Exception e) {
            // This outer catch also covers failures such as a missing source method or module, so
            // a restore never throws to its caller.
            LogUtil.error("restorePitestPomFromBackup fail ", e);
        }
    }
}
