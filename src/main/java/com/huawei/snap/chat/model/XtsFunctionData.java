/*
 * Builder-made record of a function: class name, file URL, source text, parameter definitions and
 * the IntelliJ PSI element it came from.
 */
package com.huawei.snap.chat.model;

import com.intellij.psi.PsiElement;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Set;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class XtsFunctionData {
    private String className;
    private String fileUrl;
    private String functionText;
    private Set<String> parametersDefinition;
    private PsiElement psiElement;
}
