/* Stand-in for the IntelliJ Platform's FileTemplateManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/** The IDE's built-in templates for new Java files and the variables every template gets. */
public class FileTemplateManager {
    private static final String CLASS_TEMPLATE =
        "#if (${PACKAGE_NAME} && ${PACKAGE_NAME} != \"\")package ${PACKAGE_NAME};#end\n\npublic class ${NAME} {\n}\n";

    private final Project project;

    private FileTemplateManager(Project project) {
        this.project = project;
    }

    public static FileTemplateManager getInstance(Project project) {
        return new FileTemplateManager(project);
    }

    public Properties getDefaultProperties() {
        Date now = new Date();
        Properties properties = new Properties();
        properties.setProperty("USER", System.getProperty("user.name"));
        properties.setProperty("DATE", new SimpleDateFormat("yyyy/MM/dd").format(now));
        properties.setProperty("TIME", new SimpleDateFormat("HH:mm").format(now));
        properties.setProperty("YEAR", new SimpleDateFormat("yyyy").format(now));
        properties.setProperty("PROJECT_NAME", project.getName());
        return properties;
    }

    public FileTemplate getInternalTemplate(String templateName) {
        // Only the Class template exists here; the platform has many more internal templates.
        if ("Class".equals(templateName)) {
            return new FileTemplate(templateName, CLASS_TEMPLATE);
        }
        throw new IllegalStateException("Template not found: " + templateName);
    }
}
