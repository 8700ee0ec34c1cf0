/*
 * Extracts text pieces from Java PSI trees for prompt context: a method's one-line signature, its
 * doc and other comments, its full code or its declaration without body, and its indentation. Most
 * entry points climb from any element to the enclosing PsiMethod, return null when there is none,
 * and then read that method's direct children. Signature and code extraction share
 * parsePsiElement, whose flags decide whether comments and the body are kept and whether leading
 * whitespace is stripped; annotations are always dropped from modifier lists.
 */
package com.huawei.code.spirit.language;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 从PSI元素中提取方法签名、注释等文本
 */
public class JavaStringUtil {
	private JavaStringUtil() {

	}

	/**
	 * 获取方法签名方法，会去掉注释内容
	 */
	public static String findSignature(PsiElement element) {
		return findSignatureText(element, false);
	}

	public static String findSignatureText(PsiElement element, boolean includeComment) {
		return findSignatureTextByPsiElement(element, includeComment, true);
	}

	public static String findSignatureTextWithoutBracket(PsiElement element, boolean includeComment) {
		return findSignatureTextByPsiElement(element, includeComment, false);
	}

	/**
	 * Produces the declaration up to the body with annotations removed, optionally followed by
	 * "{", and joins multi-line declarations into one line by trimming each line and separating
	 * with single spaces. For example, "void f(int a,\n        int b) " with the bracket becomes
	 * "void f(int a, int b) {".
	 */
	public static String findSignatureTextByPsiElement(PsiElement element, boolean includeComment, boolean includeLastBracket) {
		//向上寻找函数的psielement标识，针对函数体内的语句，其没有标记为function
		while (element != null) {
			if (element instanceof PsiMethod) {
				break;
			}
			element = element.getParent();
		}
		if (element == null) {
			return null;
		}
		//根据includeComment判断是否包含注释
		String methodSignature = extractSignatureText(element, includeComment);

		if (includeLastBracket) {
			methodSignature = methodSignature + "{";
		}
		if (methodSignature.contains("\n")) {
			/*
			 * 将被分割为多行的方法声明合并为一行
			 */
			List<String> methodSignatureList = Arrays.asList(methodSignature.split("\n"));
			methodSignature = "";
			for (String s : methodSignatureList) {
				methodSignature = methodSignature + s.trim();
				methodSignature = methodSignature + " ";
			}
			methodSignature = methodSignature.substring(0, methodSignature.length() - 1);
		}
		return methodSignature;
	}

	/**
	 * 提取代码段，可选是否包括注释内容
	 */
	public static String findCodeString(PsiElement element, boolean isIncludeComment) {
		return parsePsiElement(element, isIncludeComment, true, true);
	}

	/**
	 * 提取代码注释段
	 */
	public static String findCommentStr(PsiElement element) {
		PsiElement[] children = element.getChildren();
		StringBuilder sb = new StringBuilder();
		for (PsiElement child : children) {
			if (child instanceof PsiDocComment || (child instanceof PsiComment && (((PsiComment) child).getTokenType() == JavaTokenType.C_STYLE_COMMENT
					|| ((PsiComment) child).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT))) {
				sb.append(child.getText());
			}
		}
		return StringUtils.stripStart(sb.toString(), " \n\t\r");
	}

	public static String foldMethodAnnotationsAndBody(PsiMethod psiMethod) {
		return parsePsiElement(psiMethod, true, false, false);
	}

	private static String extractSignatureText(PsiElement element, boolean isIncludeComment) {
		return parsePsiElement(element, isIncludeComment, false, true);
	}

	/**
	 * Walks direct children in order: comment children are skipped unless isIncludeComment, the
	 * first code block ends the walk unless isIncludeBody, and modifier lists lose their
	 * annotations. Any whitespace before the body is kept.
	 */
	private static String parsePsiElement(PsiElement element, boolean isIncludeComment, boolean isIncludeBody, boolean isStripStart) {
		PsiElement[] children = element.getChildren();
		StringBuilder sb = new StringBuilder();
		for (PsiElement child : children) {
			if (!isIncludeComment && (child instanceof PsiDocComment || (child instanceof PsiComment
					&& (((PsiComment) child).getTokenType() == JavaTokenType.C_STYLE_COMMENT
					|| ((PsiComment) child).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT)))) {
				continue;
			}
			if (child instanceof PsiCodeBlock && !isIncludeBody) {
				break;
			}
			if (child instanceof PsiModifierList) {
				String modifierListStr = handlePsiModifierList((PsiModifierList) child);
				sb.append(modifierListStr);
			} else {
				sb.append(child.getText());
			}
		}
		if (isStripStart) {
			return StringUtils.stripStart(sb.toString(), " \n\t\r");
		}
		return sb.toString();
	}

	private static String handlePsiModifierList(PsiModifierList modifierList) {
		PsiElement[] children = modifierList.getChildren();
		StringBuilder sb = new StringBuilder();
		boolean skipNext = false;
		for (PsiElement child : children) {
			if (child instanceof PsiAnnotation) {
				skipNext = true;
				continue;
			}
			if (child instanceof PsiWhiteSpace && skipNext) {
				skipNext = false;
				continue;
			}
			sb.append(child.getText());
		}
		return sb.toString();
	}

	/**
	 * 获取方法注释
	 */
	public static String findDocComment(PsiElement element) {
		//向上寻找函数的psielement标识，针对函数体内的语句，其没有标记为function
		while (element != null) {
			if (element instanceof PsiMethod) {
				break;
			}
			element = element.getParent();
		}
		// Doc comment text is appended without a separator, while line and block comments are put
		// on a new line when something was already collected; the result is null when the method
		// has no direct comment children.
		String docCommentNew = "";
		if (element == null) {
			return null;
		}
		PsiElement[] children = element.getChildren();
		for (PsiElement child : children) {
			if (child instanceof PsiDocComment) {
				docCommentNew += child.getText();
			}
			if ((child instanceof PsiComment) && ((PsiComment) child).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT) {
				if (!docCommentNew.isEmpty()) {
					docCommentNew += "\n";
				}
				docCommentNew += child.getText();
			}
			if ((child instanceof PsiComment) && ((PsiComment) child).getTokenType() == JavaTokenType.C_STYLE_COMMENT) {
				if (!docCommentNew.isEmpty()) {
					docCommentNew += "\n";
				}
				docCommentNew += child.getText();
			}
		}
		if (!docCommentNew.equals("")) {
			return docCommentNew;
		} else {
			return null;
		}
	}

	/**
	 * 获取方法前一个兄弟节点中最后一个换行之后的文本，即方法的缩进
	 */
	public static String getWhiteSpace(PsiElement element, Editor editor) {
		while (element != null) {
			if (element instanceof PsiMethod) {
				break;
			}
			element = element.getParent();
		}
		if (element == null) {
			return null;
		}
		// Assumes the method has a previous sibling; when its text holds no newline, lastIndexOf
		// returns -1 and the whole text is returned, so "\n\n    " yields "    " but "  " yields "
		// ".
		PsiElement sib = element.getPrevSibling();
		int functionStartOffset = sib.getTextRange().getStartOffset();
		int functionEndOffset = sib.getTextRange().getEndOffset();
		// Keeps only what follows the sibling's last newline, leaving the spaces of the method's
		// indentation.
		String sibText = editor.getDocument().getText().substring(functionStartOffset, functionEndOffset);
		return sibText.substring(sibText.lastIndexOf('\n') + 1);
	}
}
