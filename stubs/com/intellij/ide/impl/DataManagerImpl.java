/* Stand-in for the IntelliJ Platform's DataManagerImpl (not in the kotlin-compiler jar): the DataManager stand-in under the name the plug-in constructs. */
package com.intellij.ide.impl;

import com.intellij.ide.DataManager;

public class DataManagerImpl extends DataManager {
}
