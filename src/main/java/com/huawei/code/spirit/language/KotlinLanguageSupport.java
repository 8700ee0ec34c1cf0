/*
 * Kotlin counterpart of the Java symbol helpers: recognises function and class keywords,
 * classifies classes as enum or interface, finds the enclosing function and lists a file's
 * classes, named functions and properties. All members are static and only inspect the given PSI
 * element or file.
 */
package com.huawei.code.spirit.language;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtFunction;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtProperty;

public class KotlinLanguageSupport {
	/**
	 * True for the "fun" keyword token, compared case-insensitively by element type name, when its
	 * parent is a function.
	 */
	public static boolean isKotlinMethod(PsiElement psiElement) {
		return psiElement.getNode().getElementType().toString().equalsIgnoreCase("fun") && psiElement.getParent() instanceof KtFunction;
	}

	public static boolean isKotlinClass(PsiElement psiElement) {
		return psiElement.getNode().getElementType().toString().equalsIgnoreCase("class") && psiElement.getParent() instanceof KtClass;
	}

	/**
	 * 判断符号的类型
	 */
	public static String getSymbolTypeByASTNode(ASTNode node, PsiElement psiElement) {
		// Enums are checked before interfaces; every other element reports its AST node's element
		// type name.
		if (psiElement instanceof KtClass) {
			if (((KtClass) psiElement).isEnum()) {
				return "ENUM";
			}
			if (((KtClass) psiElement).isInterface()) {
				return "INTERFACE";
			}
		}
		return node.getElementType().toString();
	}

	/**
	 * Any KtFunction counts as the enclosing method here, while getPsiElementListByFile collects
	 * only named functions.
	 */
	public static PsiElement getParentMethod(PsiElement psiElement) {
		return PsiTreeUtil.getParentOfType(psiElement, KtFunction.class);
	}

	/**
	 * Classes come first, then named functions, then properties, each found anywhere in the file's
	 * tree.
	 */
	public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
		List<PsiElement> symbols = new ArrayList<>();
		KtClass[] classes = PsiTreeUtil.collectElementsOfType(file, KtClass.class).toArray(new KtClass[0]);
		Collections.addAll(symbols, classes);
		KtFunction[] methods = PsiTreeUtil.collectElementsOfType(file, KtNamedFunction.class).toArray(new KtNamedFunction[0]);
		Collections.addAll(symbols, methods);
		KtProperty[] fields = PsiTreeUtil.collectElementsOfType(file, KtProperty.class).toArray(new KtProperty[0]);
		Collections.addAll(symbols, fields);
		return symbols;
	}
}
