/* Stand-in for the IntelliJ Platform's JvmExceptionOccurrenceFilter (not in the kotlin-compiler jar). */
package com.intellij.execution.filters;

import com.intellij.psi.PsiClass;

import java.util.List;

/**
 * Registered as the jvm.exceptionFilter extension: called for each exception name found in console output, with the
 * project classes of that name and the offset of the name in the console text.
 */
public interface JvmExceptionOccurrenceFilter {
    Filter.ResultItem applyFilter(String exceptionClassName, List<PsiClass> classes, int exceptionStartOffset);
}
