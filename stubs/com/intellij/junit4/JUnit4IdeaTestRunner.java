/* Stand-in for the IntelliJ Platform's JUnit4IdeaTestRunner (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.junit4;

/** Marks where the IDE's JUnit runner classes are: the plug-in looks up this class's jar. */
public class JUnit4IdeaTestRunner {
}
