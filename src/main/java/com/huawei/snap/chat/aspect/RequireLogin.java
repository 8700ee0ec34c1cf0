/*
 * Runtime-retained method marker that LoginAspect matches to run a login check before the method.
 */
package com.huawei.snap.chat.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要登录才能执行的方法注解
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireLogin {
    /**
     * True by default, so a failed check also shows a login tip; false makes the check fail
     * silently.
     */
    boolean notification() default true;
}
