/*
 * Deletes each statement in the test's it-method bodies that contains a `mocker.verify` member
 * expression. postprocess hands the it-method statements to processExpressionStatement, which
 * descends through member expressions. dealWithIdentifier removes the nearest enclosing expression
 * statement of each exact match.
 */
package com.huawei.code.hos.postprocess.impl;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.impl.JavaScriptCallExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyFixPostProcessor extends ArktsPostProcessor {
	private static final Logger log = LoggerFactory.getLogger(VerifyFixPostProcessor.class);

	static final Set<String> REPLACE_METHOD = Sets.newHashSet("mocker.verify");

	public VerifyFixPostProcessor(ArktsUtFile arktsUtFile) {
		super(arktsUtFile);
	}

	@Override
	public void postprocess() {
		log.info("Started to VerifyFixPostProcessor postprocess");
		processMethodStatements(arktsUtFile.getItMethodStatements());
		log.info("End to VerifyFixPostProcessor postprocess");
	}

	private void processMethodStatements(List<JavaScriptExpressionStatement> itMethodStatements) {
		itMethodStatements.forEach(this::processExpressionStatement);
	}

	private void processExpressionStatement(PsiElement statement) {
		PsiTreeUtil.findChildrenOfType(statement, JavaScriptMemberExpressionImpl.class)
				.forEach(javaScriptMemberExpression -> {
					PsiElement firstChild = javaScriptMemberExpression.getFirstChild();
					// For a chained call like `mocker.verify('f', [1]).once()`, the outer member
					// expression starts with a call node and is not matched itself; the search
					// restarts inside that call, where `mocker.verify` is found.
					if (firstChild instanceof JavaScriptCallExpressionImpl) {
						processExpressionStatement(firstChild);
					} else {
						dealWithIdentifier(javaScriptMemberExpression);
					}
				});
	}

	private boolean isMethodInWhiteList(JavaScriptMemberExpressionImpl javaScriptMemberExpression) {
		// Whole-text comparison, so only the exact spelling `mocker.verify` triggers deletion.
		return javaScriptMemberExpression != null && REPLACE_METHOD.contains(javaScriptMemberExpression.getText());
	}

	// Climbs up to the enclosing expression statement
	private PsiElement getParentState(JavaScriptMemberExpressionImpl memberExpression) {
		PsiElement parent = memberExpression;
		// The loop has no null stop. It ends because every member expression reaching it lies
		// under one of the it-method expression statements, so the nearest such ancestor (possibly
		// a nested one) is returned.
		while (!(parent instanceof JavaScriptExpressionStatement)) {
			parent = parent.getParent();
		}
		return parent;
	}

	private void dealWithIdentifier(JavaScriptMemberExpressionImpl javaScriptIdentifierName) {
		if (isMethodInWhiteList(javaScriptIdentifierName)) {
			PsiElement parent = getParentState(javaScriptIdentifierName);
			delete(parent);
		}
	}

}
