/* Stand-in for the Copyright plug-in's CopyrightManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.copyright;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.maddyhome.idea.copyright.CopyrightProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The project's copyright notice: the text of .idea/copyright/notice.txt in the project folder, if there is one. */
public class CopyrightManager {
    private final Project project;

    private CopyrightManager(Project project) {
        this.project = project;
    }

    public static CopyrightManager getInstance(Project project) {
        // A new manager each call, unlike the platform's one service per project.
        return new CopyrightManager(project);
    }

    public CopyrightProfile getCopyrightOptions(PsiFile file) {
        if (project.getBasePath() == null) {
            return null;
        }
        Path notice = Paths.get(project.getBasePath(), ".idea", "copyright", "notice.txt");
        try {
            return Files.isRegularFile(notice)
                ? new CopyrightProfile(Files.readString(notice, StandardCharsets.UTF_8).trim()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
