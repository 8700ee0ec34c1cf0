/*
 * Offers a static addLoginListener entry taking a project; its body is empty.
 */
package com.huawei.snap.code.listener;

import com.intellij.openapi.project.Project;

public class LoginListener {

    public static void addLoginListener(Project project) {
    }
}
