/*
 * Removes `mocker.mockFunc` calls found in variable statements under the test file's export
 * declaration when their two arguments cannot be confirmed as a `new`-constructed object and a
 * member expression naming a public method, along with statements that use the resulting mock.
 * postprocess walks from the export declaration to variable statements to member expressions, and
 * dealWithIdentifier filters on the exact call text and the argument check.
 * deleteRelativeStatement first removes matching when(...) and ignoreMock(...) statements across
 * the whole file, then the variable statement that declares the mock. Calls with other than two
 * arguments are left untouched.
 */
package com.huawei.code.hos.postprocess.impl;

import com.google.common.collect.Sets;
import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.JavaScriptIdentifierName;
import com.huawei.ace.language.psi.JavaScriptInitializer;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.JavaScriptNewExpression;
import com.huawei.ace.language.psi.JavaScriptVariableDeclaration;
import com.huawei.ace.language.psi.impl.JavaScriptMemberExpressionImpl;
import com.huawei.ace.language.psi.impl.JavaScriptVariableStatementImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.refactor.LSPRefactorUtil;
import com.huawei.code.hos.postprocess.ArktsPostProcessor;
import com.huawei.code.hos.util.ArkTSContextUtil;
import com.huawei.code.hos.util.ArktsUtFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockFuncFixPostProcessor extends ArktsPostProcessor {
	private static final Logger log = LoggerFactory.getLogger(MockFuncFixPostProcessor.class);
	/**
	 * Only calls with exactly this many arguments are validated or deleted; a mockFunc call with
	 * one or three arguments is neither checked nor removed.
	 */
	static final int ARGUMENT_NUMBER = 2;
	/**
	 * Matched against the full source text of a member expression, so only the exact spelling
	 * `mocker.mockFunc` counts, not a spaced form or another receiver name.
	 */
	static final Set<String> REPLACE_METHOD = Sets.newHashSet("mocker.mockFunc");

	public MockFuncFixPostProcessor(ArktsUtFile arktsUtFile) {
		super(arktsUtFile);
	}

	@Override
	public void postprocess() {
		log.info("Started to MockFuncFixPostProcessor postprocess");
		processExportDeclaration(arktsUtFile.getExportDeclaration());
		log.info("End to MockFuncFixPostProcessor postprocess");
	}

	/**
	 * findChildrenOfType searches all descendants, so variable statements nested inside inner
	 * functions of the export are visited too.
	 */
	private void processExportDeclaration(JavaScriptExportDeclaration exportDeclaration) {
		PsiTreeUtil.findChildrenOfType(exportDeclaration, JavaScriptVariableStatementImpl.class)
				.forEach(this::processVariableStatement);
	}

	private void processVariableStatement(JavaScriptVariableStatementImpl variableStatement) {
		PsiTreeUtil.findChildrenOfType(variableStatement, JavaScriptMemberExpressionImpl.class)
				.forEach(this::processMemberExpression);
	}

	private void processMemberExpression(JavaScriptMemberExpressionImpl memberExpression) {
		dealWithIdentifier(memberExpression);
	}

	private boolean isMethodInWhiteList(JavaScriptMemberExpressionImpl javaScriptMemberExpression) {
		return REPLACE_METHOD.contains(javaScriptMemberExpression.getText());
	}

	/**
	 * Returns an empty list when the call has no argument list node, so callers can test the size
	 * without a null check.
	 */
	private List<JavaScriptExpression> getArgumentList(JavaScriptCallExpression callExpression) {
		List<JavaScriptExpression> expressionList = new ArrayList<>();
		JavaScriptArgumentList argumentList = callExpression.getArgumentList();
		if (argumentList == null) {
			return expressionList;
		}
		expressionList = argumentList.getExpressionList();
		return expressionList;
	}

	/**
	 * Acts only when the member expression is the callee of a call, as in `mocker.mockFunc(a, b)`;
	 * a bare reference such as `const f = mocker.mockFunc` has a non-call parent and returns
	 * early.
	 */
	private void dealWithIdentifier(JavaScriptMemberExpressionImpl memberExpression) {
		if (!isMethodInWhiteList(memberExpression)) {
			return;
		}
		PsiElement callExpression = memberExpression.getParent();
		if (!(callExpression instanceof JavaScriptCallExpression)) {
			return;
		}
		List<JavaScriptExpression> expressionList = getArgumentList(
				(JavaScriptCallExpression) callExpression);
		if (isValidArgument(expressionList)) {
			return;
		}
		if (expressionList.size() == ARGUMENT_NUMBER) {
			// The second argument anchors the deletion, because its enclosing variable declaration
			// names the mock that other statements refer to.
			deleteRelativeStatement(expressionList.get(1));
		}
	}

	/**
	 * Example: for `const mf = mocker.mockFunc(obj, obj.run)` the declaration found is `mf = ...`.
	 * Its name `mf` locates when(mf) statements, and the argument text `obj.run` locates
	 * ignoreMock statements. Nothing is deleted when the argument has no enclosing declaration or
	 * that declaration has no name.
	 */
	private void deleteRelativeStatement(PsiElement argument) {
		JavaScriptVariableDeclaration variableDeclaration = PsiTreeUtil.getParentOfType(argument,
				JavaScriptVariableDeclaration.class);
		if (variableDeclaration == null) {
			return;
		}
		JavaScriptIdentifierName identifierName = variableDeclaration.getIdentifierName();
		if (identifierName == null) {
			return;
		}
		// Runs before the declaration is deleted, because it reads the file, the name text and the
		// argument text from elements inside the statement that deleteRelativeMockFunc removes.
		deleteRelativeOther(identifierName, argument);
		deleteRelativeMockFunc(argument);
	}

	private void deleteRelativeMockFunc(PsiElement argument) {
		JavaScriptVariableStatementImpl variableStatement = PsiTreeUtil.getParentOfType(argument,
				JavaScriptVariableStatementImpl.class);
		if (variableStatement != null) {
			delete(variableStatement);
		}
	}

	/**
	 * Scans every identifier name in the whole file, not only the current test, and pairs each
	 * with its nearest enclosing call expression.
	 */
	private void deleteRelativeOther(JavaScriptIdentifierName identifierName, PsiElement argument) {
		PsiFile psiFile = identifierName.getContainingFile();
		if (psiFile == null) {
			return;
		}
		PsiTreeUtil.findChildrenOfType(psiFile, JavaScriptIdentifierName.class)
				.stream()
				.filter(ele -> {
					JavaScriptCallExpression callExpression = PsiTreeUtil.getParentOfType(ele, JavaScriptCallExpression.class);
					if (callExpression == null) {
						return false;
					}
					List<JavaScriptExpression> expressionList = getArgumentList(callExpression);
					// An empty list is filtered out here; an ignoreMock call is compared only when
					// it has a second argument.
					if (expressionList.isEmpty()) {
						return false;
					}
					// Two cases match, compared by exact text. The first is an `ignoreMock`
					// identifier whose call's second argument equals the mocked method, e.g.
					// `ignoreMock(obj, obj.run)`. The second is a `when` identifier whose call's
					// first argument is the mock's name, e.g. `when(mf)`.
					return (ele.getText().equals("ignoreMock") && expressionList.size() > 1
							&& expressionList.get(1).getText().equals(argument.getText())) ||
							(ele.getText().equals("when") && expressionList.get(0).getText().equals(identifierName.getText()));
				})
				.forEach(identifierEle -> {
					// The whole enclosing expression statement is deleted, so a chain like
					// `when(mf)('x').afterReturn(1)` goes with it; matches outside any expression
					// statement are skipped.
					JavaScriptExpressionStatement expressionStatement = PsiTreeUtil.getParentOfType(identifierEle, JavaScriptExpressionStatement.class);
					if (expressionStatement == null) {
						return;
					}
					delete(expressionStatement);
				});
	}

	private boolean isValidArgument(List<JavaScriptExpression> list) {
		if (list.size() != ARGUMENT_NUMBER) {
			return false;
		}
		return isValidFirstArgument(list.get(0)) && isValidSecondArgument(list.get(1));
	}

	/**
	 * Resolves the argument to its definition and climbs to the variable declaration holding it.
	 * The check passes when that declaration's initializer has a `new` expression anywhere beneath
	 * it, e.g. `let obj = new Foo()` or even `make(new Foo())`; an uninitialized `let obj` fails.
	 */
	private boolean isValidFirstArgument(PsiElement argument) {
		PsiElement definitionElement = LSPRefactorUtil.getDefinitionElement(argument);
		if (definitionElement == null) {
			return false;
		}
		JavaScriptVariableDeclaration variableDeclaration = PsiTreeUtil.getParentOfType(definitionElement, JavaScriptVariableDeclaration.class);
		if (variableDeclaration == null) {
			return false;
		}
		JavaScriptInitializer javaScriptInitializer = variableDeclaration.getInitializer();
		if (javaScriptInitializer == null) {
			return false;
		}
		JavaScriptNewExpression newExpression = PsiTreeUtil.findChildOfType(javaScriptInitializer, JavaScriptNewExpression.class);
		return newExpression != null;
	}

	/**
	 * Requires a member expression such as `obj.run`. Its identifying element `run` is resolved,
	 * and the method definition enclosing that definition must report "public" through
	 * ArkTSContextUtil; a plain identifier or a definition outside any method definition fails.
	 */
	private boolean isValidSecondArgument(PsiElement argument) {
		if (!(argument instanceof JavaScriptMemberExpressionImpl)) {
			return false;
		}
		PsiElement methodElement = ((JavaScriptMemberExpressionImpl) argument).getIdentifyingElement();
		if (methodElement == null) {
			return false;
		}
		PsiElement definitionElement = LSPRefactorUtil.getDefinitionElement(methodElement);
		JavaScriptFunction function = (JavaScriptFunction) PsiTreeUtil.getParentOfType(definitionElement, JavaScriptMethodDefinition.class);
		if (function == null) {
			return false;
		}
		return ArkTSContextUtil.getAccessibility(function).equals("public");
	}

}
