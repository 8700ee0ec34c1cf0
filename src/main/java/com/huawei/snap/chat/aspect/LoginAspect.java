/*
 * Runs an AspectJ around-advice on every method annotated with RequireLogin, and lets the method
 * run only when LoginService reports a logged-in user. When the check fails, the method body is
 * skipped and the caller gets null. If the annotation's notification flag is set, a login tip is
 * also shown for a project taken from the method's arguments.
 */
package com.huawei.snap.chat.aspect;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录切面，在需要登录的方法执行前校验登录状态
 *
 */
@Aspect
public class LoginAspect {
    private static final Logger log = LoggerFactory.getLogger(LoginAspect.class);

    @Pointcut("@annotation(RequireLogin)")
    public void requireLoginMethod() {
        // pointcut marker only
    }

    @Around("requireLoginMethod()")
    public Object checkLogin(ProceedingJoinPoint pjp) throws Throwable {
        // The cast holds because the pointcut matches only annotated methods. Reading the
        // annotation from the reflected method gives each call its own notification flag.
        MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        Method method = methodSignature.getMethod();
        RequireLogin requireLogin = method.getAnnotation(RequireLogin.class);
        boolean notification = requireLogin.notification();
        log.info("Check login before execution: {}", pjp.getSignature());
        if (!LoginService.getInstance().isLogin()) {
            log.info("Check login fail!");
            if (notification) {
                LoginStatusChangedHandler.showLoginTip(getProject(pjp));
            }
            // The intercepted body never runs on this path, and its caller receives null instead
            // of a real result.
            return null;
        }
        // Only a logged-in user reaches proceed, which runs the original method with its original
        // arguments and returns its result.
        return pjp.proceed();
    }

    private static @Nullable Project getProject(ProceedingJoinPoint pjp) {
        Project project = ProjectManager.getInstance().getDefaultProject();
        for (Object arg : pjp.getArgs()) {
            log.info("requireLoginMethod arg: {}", arg);
            if (arg instanceof AnActionEvent) {
                project = ((AnActionEvent) arg).getProject();
                break;
            } else if (arg instanceof Project) {
                project = (Project) arg;
                break;
            }
        }
        return project;
    }
}
