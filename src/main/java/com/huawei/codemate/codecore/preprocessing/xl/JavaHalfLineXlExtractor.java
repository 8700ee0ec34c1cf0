/*
 * Gathers context for completing a partly written Java statement. The statement near the caret is
 * found from the task characteristics. An expression statement or a local declaration is then
 * analysed into two lists: the types of targets still waiting for a value, and the project classes
 * produced by a call, reference or initializer. The first list becomes contexts holding a class
 * outline and a few constructors, and the second goes through the inherited getContextInClass.
 * Types from outside the project are dropped, and an exception ends in an empty list.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.utils.PsiUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaHalfLineXlExtractor extends JavaXlExtractor {
    private static final Logger log = LoggerFactory.getLogger(JavaHalfLineXlExtractor.class);

    public JavaHalfLineXlExtractor() {
    }

    /**
     * Upper bound passed to PsiUtils.parseConstructors when building a context for a type awaiting
     * a value.
     */
    private static final int MAX_CONSTRUCTORS = 3;

    @Override
    public List<Context> getTaskRelatedContexts(TaskCharacteristics characteristics) {
        // Any exception from the PSI analysis, including a failed cast in
        // analyzeExpressionAndExtractXlClass, is logged below and turned into an empty list.
        try {
            PsiStatement statementOfInterest = locateStatementOfInterest(characteristics);
            if (statementOfInterest == null) {
                log.info("Failed to locate target statement under half line completion scenario!");
                return new ArrayList<>();
            }
            Pair<List<PsiType>, List<PsiClass>> outCome;
            // Only expression and declaration statements are analysed; other statements, such as
            // if or return, fall to the empty pair below.
            if (statementOfInterest instanceof PsiExpressionStatement) {
                outCome = analyzeExpStmt((PsiExpressionStatement) statementOfInterest);
            } else if (statementOfInterest instanceof PsiDeclarationStatement) {
                outCome = analyzeDecStmt((PsiDeclarationStatement) statementOfInterest);
            } else {
                log.error("Coming Soon!");
                outCome = Pair.create(new ArrayList<>(), new ArrayList<>());
            }
            List<PsiType> typesForFiltering = outCome.getFirst();
            List<PsiClass> typesForXlExtraction = outCome.getSecond();
            List<Context> taskRelatedContexts = new ArrayList<>();
            // A type yields a context only when it maps to a class defined in the project;
            // primitives and unresolved types give a null class and are skipped.
            for (PsiType type : typesForFiltering) {
                PsiClass clazz = PsiTypesUtil.getPsiClass(type);
                if (checkTypeClassValidity(clazz, type)) {
                    // The context combines the parsed class with up to MAX_CONSTRUCTORS of its
                    // constructors joined into one string; the other three slots stay empty.
                    Context context = new Context(
                            PsiUtils.parseClass(clazz, true),
                            "",
                            stringifySet(PsiUtils.parseConstructors(clazz, true, MAX_CONSTRUCTORS)),
                            "",
                            "");
                    taskRelatedContexts.add(context);
                }
            }
            // Classes found from right-hand sides or initializers get the fuller context from
            // getContextInClass.
            for (PsiClass targetClass : typesForXlExtraction) {
                taskRelatedContexts.add(getContextInClass(targetClass, true));
            }
            return taskRelatedContexts;
        } catch (Exception e) {
            log.error("[HalfLineXlExtractor] Exception Happened: ", e);
            return new ArrayList<>();
        }
    }

    private PsiStatement locateStatementOfInterest(TaskCharacteristics characteristics) {
        PsiStatement statementOfInterest = null;
        // When the caret's parent is a code block, the caret sits between statements and the
        // statement just before it is analysed; a previous element that is not a statement yields
        // null. Otherwise the nearest statement enclosing the caret is used.
        if (characteristics.getParentElement() instanceof PsiCodeBlock) {
            if (characteristics.getPreviousElement() instanceof PsiStatement) {
                statementOfInterest = (PsiStatement)characteristics.getPreviousElement();
            } else {
                log.info("Not considered!");
            }
        } else {
            // The result may be null.
            statementOfInterest = PsiTreeUtil.getParentOfType(characteristics.getCurrentElement(), PsiStatement.class);
        }
        return statementOfInterest;
    }

    private Pair<List<PsiType>, List<PsiClass>> analyzeExpStmt(PsiExpressionStatement expStmt) {
        List<PsiType> typesForFiltering = new ArrayList<>();
        List<PsiClass> typesForXlExtraction = new ArrayList<>();
        PsiExpression expression = expStmt.getExpression();
        // An assignment with a right-hand side sends that side to analysis for its class; when the
        // right side is still missing, the left side's type is kept as a target awaiting a value.
        if (expression instanceof PsiAssignmentExpression) {
            PsiAssignmentExpression assignmentExpression = (PsiAssignmentExpression) expression;
            PsiExpression lhs = assignmentExpression.getLExpression();
            PsiExpression rhs = assignmentExpression.getRExpression();
            PsiType lhsType = lhs.getType();
            Optional<PsiClass> xlClassOptional;
            if (rhs != null) {
                xlClassOptional = analyzeExpressionAndExtractXlClass(rhs);
                xlClassOptional.ifPresent(typesForXlExtraction::add);
            } else {
                typesForFiltering.add(lhsType);
            }
        } else if (expression instanceof PsiReferenceExpression) {
            Optional<PsiClass> xlClassOptional = analyzeExpressionAndExtractXlClass(expression);
            xlClassOptional.ifPresent(typesForXlExtraction::add);
        } else {
            log.info("Not Considered!");
        }
        return Pair.create(typesForFiltering, typesForXlExtraction);
    }

    /**
     * Returns the project class an expression produces: a method call contributes the class of its
     * resolved return type, and a reference contributes the type of the variable it names or the
     * class it names directly.
     */
    public static Optional<PsiClass> analyzeExpressionAndExtractXlClass(PsiExpression expression) {
        if (expression instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) expression;
            PsiMethod method = methodCallExpression.resolveMethod();
            if (method == null) {
                log.info("[HalfLineXlExtractor] Failed to resolve ");
                return Optional.empty();
            }
            PsiType returnType = method.getReturnType();
            if (returnType == null) {
                log.info("[HalfLineXlExtractor] Null return type for method {}", method.getName());
                return Optional.empty();
            }
            PsiClass typeClass = PsiTypesUtil.getPsiClass(returnType);
            if (!checkTypeClassValidity(typeClass, returnType)) {
                return Optional.empty();
            }
            log.info("[HalfLineXlExtractor] Found project class {}", typeClass.getName());
            return Optional.of(typeClass);
        } else if (expression instanceof PsiReferenceExpression) {
            PsiReferenceExpression referenceExpression = (PsiReferenceExpression) expression;
            PsiElement resolvedElement = referenceExpression.resolve();
            // If the reference itself does not resolve, its qualifier is tried, and so on outward;
            // e.g. for order.ite with ite unknown, order is resolved and its variable type used.
            // Running out of qualifiers returns empty.
            while (resolvedElement == null) {
                PsiElement qualifier = referenceExpression.getQualifier();
                // 大多数情况下，PsiElement不能直接强制类型转换为PsiReferenceExpression，例如当前占位符
                if (qualifier == null) {
                    log.info("[HalfLineXlExtractor] Failed to resolve reference {}", referenceExpression.getText());
                    return Optional.empty();
                }
                referenceExpression = (PsiReferenceExpression) qualifier;
                resolvedElement = referenceExpression.resolve();
            }
            if (resolvedElement instanceof PsiVariable) {
                PsiVariable variable = (PsiVariable) resolvedElement;
                PsiType type = variable.getType();
                PsiClass typeClass = PsiTypesUtil.getPsiClass(type);
                if (!checkTypeClassValidity(typeClass, type)) {
                    return Optional.empty();
                }
                log.info("[HalfLineXlExtractor] Found project class {}", typeClass.getName());
                return Optional.of(typeClass);
            } else if (resolvedElement instanceof PsiClass && checkTypeClassValidity((PsiClass) resolvedElement, null)) {
                log.info("[HalfLineXlExtractor] Found project class {}", ((PsiClass) resolvedElement).getName());
                return Optional.of((PsiClass) resolvedElement);
            } else {
                // Other resolved elements, such as methods or packages, give no class.
                log.info("[HalfLineXlExtractor] Unexpected resolved element type: {}", resolvedElement.getClass().getSimpleName());
                return Optional.empty();
            }
        } else {
            log.info("[HalfLineXlExtractor] Unexpected expression type: {}", expression.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /**
     * Passes only for a non-null class from project sources, libraries excluded; returnType is
     * read solely to log the failure when the class is null.
     */
    private static boolean checkTypeClassValidity(PsiClass typeClass, PsiType returnType) {
        if (typeClass == null) {
            log.info("[HalfLineXlExtractor] Failed to get class of type: {}", returnType.getPresentableText());
            return false;
        }
        if (!PsiUtils.isProjectFileExcludeLib(typeClass)) {
            log.info("[HalfLineXlExtractor] Not a class defined in project: {}", typeClass.getName());
            return false;
        }
        return true;
    }

    private Pair<List<PsiType>, List<PsiClass>> analyzeDecStmt(PsiDeclarationStatement decStmt) {
        List<PsiType> typesForFiltering = new ArrayList<>();
        List<PsiClass> typesForXlExtraction = new ArrayList<>();
        // Each declared element is handled on its own, so Foo a = make(), b; can send a's
        // initializer to analysis and add b's type Foo for filtering.
        PsiElement[] declaredElements = decStmt.getDeclaredElements();
        for (PsiElement element : declaredElements) {
            Optional<PsiClass> xlClassOptional;
            if (element instanceof PsiLocalVariable) {
                PsiLocalVariable localVariable = (PsiLocalVariable) element;
                PsiExpression exp = localVariable.getInitializer();
                if (exp != null) {
                    xlClassOptional = analyzeExpressionAndExtractXlClass(exp);
                    xlClassOptional.ifPresent(typesForXlExtraction::add);
                } else {
                    // 加入待拼接的context里
                    PsiType type = localVariable.getType();
                    // Same project check as checkTypeClassValidity, done inline without its
                    // logging, so a null class is skipped quietly.
                    PsiClass typeClass = PsiTypesUtil.getPsiClass(type);
                    if (typeClass != null && PsiUtils.isProjectFileExcludeLib(typeClass)) {
                        typesForFiltering.add(type);
                    }
                }
            } else {
                // Declared elements that are not local variables, such as a local class, are
                // logged and skipped.
                log.info("[analyzeDecStmt] Unexpected declared element type: {}", element.getClass().getSimpleName());
            }
        }
        return Pair.create(typesForFiltering, typesForXlExtraction);
    }

}
