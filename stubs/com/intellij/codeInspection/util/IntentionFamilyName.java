/* Stand-in for the IntelliJ Platform's IntentionFamilyName localisation annotation (not in the kotlin-compiler jar). */
package com.intellij.codeInspection.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
    ElementType.TYPE_USE})
public @interface IntentionFamilyName {
}
