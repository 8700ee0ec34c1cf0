/*
 * Stand-in for the ArkTS language plug-in's PSI interface JavaScriptFieldDefinition: an element of the ArkTS/TypeScript syntax tree.
 */
package com.huawei.ace.language.psi;

public interface JavaScriptFieldDefinition extends JavaScriptNamedElement {
}
