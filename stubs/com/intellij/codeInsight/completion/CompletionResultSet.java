/* Stand-in for the IntelliJ Platform's CompletionResultSet (not in the kotlin-compiler jar): the plug-in calls none of its members. */
package com.intellij.codeInsight.completion;

/** The variants a completion contributor adds. */
public abstract class CompletionResultSet {
}
