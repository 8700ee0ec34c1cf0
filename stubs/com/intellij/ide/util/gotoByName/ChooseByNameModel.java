/* Stand-in for the IntelliJ Platform's ChooseByNameModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.util.gotoByName;

public interface ChooseByNameModel {
    String[] getNames(boolean checkBoxState);

    Object[] getElementsByName(String name, boolean checkBoxState, String pattern);
}
