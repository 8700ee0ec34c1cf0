/* Stand-in for the IntelliJ Platform's IntentionFamilyName (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionFamilyName {
}
