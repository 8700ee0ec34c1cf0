/* Stand-in for the IntelliJ Platform's ComparisonPolicy (not in the kotlin-compiler jar). */
package com.intellij.diff.comparison;

public enum ComparisonPolicy {
    DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES
}
