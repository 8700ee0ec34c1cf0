/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptStructDeclaration: an ArkTS struct (the stand-in
 * parser's struct node, JavaScriptEtsClassDeclarationImpl, is one).
 */
package com.huawei.ace.language.psi;

public interface JavaScriptStructDeclaration extends JavaScriptPsiElement {
}
