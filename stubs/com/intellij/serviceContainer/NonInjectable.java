/*
 * Stand-in for the IDE's marker of constructors the service container must not use
 * (com.intellij.serviceContainer.NonInjectable), missing from the core jar.
 */
package com.intellij.serviceContainer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface NonInjectable {
}
