/* Stand-in for the IntelliJ Platform's BasePresentation (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints.presentation;

/** Base of the presentations; input does nothing unless a subclass handles it. */
public abstract class BasePresentation implements InlayPresentation {
}
