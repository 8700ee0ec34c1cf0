/*
 * Supplies the Java side of an IntelliJ completion plugin: deciding whether and in which mode a
 * completion may trigger at the caret, reformatting a returned completion with the project's code
 * style, trimming context text to a word budget, and classifying or collecting classes, methods
 * and fields of a PSI file. canTrigger runs canTriggerJava inside a read action, which picks a
 * trigger mode from the PSI element before the caret and fills a TriggerPoint using JavaStringUtil
 * for the method's signature, comments and indentation. replaceLeadingTabsByIdea formats inside a
 * write command, then realigns comment lines with formatComment.
 */
package com.huawei.code.spirit.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.lang.ASTNode;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对Java语言进行支持
 */
public final class JavaLanguageSupport {
	private static final Logger log = LoggerFactory.getLogger(JavaLanguageSupport.class);

	/**
	 * The instance comes from the application service container rather than a constructor.
	 */
	public static JavaLanguageSupport getInstance() {
		return ApplicationManager.getApplication().getService(JavaLanguageSupport.class);
	}

	/**
	 * 使用IDE代码样式格式化补全结果
	 * @param completion 原补全结果
	 * @param project 项目
	 * @param tempCode 包含补全结果的临时代码
	 * @param start 补全结果在临时代码中的起始索引
	 * @param whiteSpace 该行的空格数
	 * @return 格式化后的补全结果
	 */
	public List<String> replaceLeadingTabsByIdea(String completion, Project project, String tempCode, int start,
												 int whiteSpace) {
		// Any failure while formatting, including an out-of-range start or end, falls back to the
		// completion split on newlines, unformatted.
		try {
			List<String> list = Arrays.asList(completion.split("\n"));
			AtomicReference<String> newCompletion = new AtomicReference<>("");
			if (list.size() > 0) {
				// The reformat range covers exactly the completion's characters in tempCode; start
				// must already point at where the completion was inserted.
				int end = start + completion.length();
				WriteCommandAction.runWriteCommandAction(project, () -> {
					//使用临时代码文本创建虚拟PsiFile
					PsiFile psiTempFile = PsiFileFactory.getInstance(project).createFileFromText("Demo.java",
							JavaLanguage.INSTANCE, tempCode);
					//使用项目代码样式来格式化指定范围内的代码 start为补全结果的起始索引，end为起始索引+
					// 补全结果的长度得到的最终索引
					CodeStyleManager.getInstance(project).reformatText(psiTempFile, start, end);
					//获取格式化后的文本
					String document = psiTempFile.getText();
					// Takes everything from start to the end of the formatted document, not just
					// to end, because reformatting can change the completion's length; trailing
					// spaces and one trailing newline are then removed.
					newCompletion.set(trimRight(document.substring(start, document.length())));
				});
				list = Arrays.asList(newCompletion.get().split("\n")); //按换行符来分割格式化后的补全代码
			}
			// Comment lines are reindented using the formatted lines, with whiteSpace as the
			// fallback indentation.
			list = formatComment(list, whiteSpace);//格式化注释
			String lastLine = list.get(list.size() - 1);
			// If formatting left an empty last line the formatted result is discarded and the
			// original completion lines are returned instead.
			if (!lastLine.isEmpty()) {
				return list;
			}
			return Arrays.asList(completion.split("\n"));
		} catch (Exception e) {
			return Arrays.asList(completion.split("\n"));
		}
	}

	/**
	 * Rewrites each line whose text after leading spaces starts with "//" so its indentation
	 * matches the next non-comment line. For example, ["  // a", "    foo();"] becomes ["    //
	 * a", "    foo();"]. A comment with no code line after it takes lineInfo spaces. Following
	 * lines count as comments only when "//" sits at column zero, so an indented comment after
	 * another one is measured as a code line. The list is changed in place through set, so it must
	 * support element replacement.
	 */
	private List<String> formatComment(List<String> lines, int lineInfo) {
		// An empty or single-line list is returned untouched, even if that line is a comment.
		if (lines.size() <= 1) {
			return lines;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (!leftTrim(line).startsWith("//")) {
				continue;
			}
			int whiteSpaceCount = 0;
			if (i == lines.size() - 1 || lines.get(i + 1).startsWith("//")) {
				// 当前注释为最后一行或者下一行仍然为注释行，找到下一个非注释行
				if (i != lines.size() - 1 && lines.get(i + 1).startsWith("//")) {
					// 即存在至少两行连续注释
					int c = 1;
					// Counts the run of column-zero comment lines so that i + c lands on the first
					// line after it, or on lines.size() when the run reaches the end.
					while (i + c < lines.size() && lines.get(i + c).startsWith("//")) {
						c++;
					}
					if (i + c < lines.size()) {
						String codeLine = lines.get(i + c);
						whiteSpaceCount = codeLine.length() - leftTrim(codeLine).length();
					} else {
						// 到最后都是注释行，使用默认逻辑
						whiteSpaceCount = lineInfo;
					}
				} else {
					// 最后一行为注释行，使用默认逻辑
					whiteSpaceCount = lineInfo;
				}
			} else {
				//当前注释不为最后一行，且下一行不为注释行
				whiteSpaceCount = lines.get(i + 1).length() - leftTrim(lines.get(i + 1)).length();
			}
			// The comment's existing indentation is replaced by the computed number of spaces.
			lines.set(i, " ".repeat(whiteSpaceCount) + leftTrim(lines.get(i)));
		}
		return lines;
	}

	/**
	 * Only leading ASCII spaces and full-width spaces are removed; tabs remain and so count toward
	 * measured indentation.
	 */
	private static String leftTrim(String str) {
		if (str == null || str.equals("")) {
			return str;
		} else {
			return str.replaceAll("^[　 ]+", "");
		}
	}

	/**
	 * Strips trailing spaces, drops one trailing newline, then strips spaces again: "foo  \n  "
	 * becomes "foo  \n", then "foo  ", then "foo". The input must be non-empty after the first
	 * strip, since its last character is read.
	 */
	private static String trimRight(String str) {
		log.info("JavaLanguageSupport trimRight");
		String trimString = trimRightWhiteSpace(str);
		if (trimString.substring(trimString.length() - 1, trimString.length()).equals("\n")) {
			trimString = trimString.substring(0, trimString.length() - 1);
		}
		return trimRightWhiteSpace(trimString);
	}

	private static String trimRightWhiteSpace(String str) {
		log.info("JavaLanguageSupport trimRightWhiteSpace");
		if (str == null || str.equals("")) {
			return str;
		} else {
			return str.replaceAll("[　 ]+$", "");
		}
	}

	public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset,
											 int newLineOffset,
											 boolean proactivelyTrigger,
											 String newlineSwitch) {
		// PSI and document reads need a read action, so the Java check runs inside one and its
		// result is passed through.
		return ReadAction.compute(() -> canTriggerJava(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch));
	}

	public Optional<TriggerPoint> canTriggerJava(final Editor editor,
												 int preLineEndOffset,
												 int newLineOffset,
												 boolean proactivelyTrigger,
												 String newlineSwitch) {
		log.info("JavaLanguageSupport canTrigger");
		final Project project = editor.getProject();
		if (project == null) {
			return Optional.empty();
		}
		PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
		if (psiFile == null) {
			return Optional.empty();
		}
		//根据偏移量获取对应层级PSI元素
		PsiElement element = psiFile.findElementAt(preLineEndOffset - 1);
		if (proactivelyTrigger) {
			element = psiFile.findElementAt(preLineEndOffset);
		}
		if (element == null) {
			return Optional.empty();
		}
		// Text before and after the end of the selection becomes the prompt context; a newline
		// trigger adds "\n" to the preceding text to stand for the newly typed line break.
		int offset = editor.getSelectionModel().getSelectionEnd();
		String aboveText = editor.getDocument().getText().substring(0, offset);
		String followingText = editor.getDocument().getText().substring(offset);
		String mode = "rawtext";
		if (!proactivelyTrigger) {
			aboveText = aboveText + "\n";
		}
		//方法体起始的左大括号处触发函数模式
		if (element instanceof PsiJavaToken && ((PsiJavaToken) element).getTokenType() == JavaTokenType.LBRACE
				&& element.getParent() != null
				&& element.getParent().getParent() != null
				&& (element.getParent() instanceof PsiCodeBlock && element.getParent().getParent() instanceof PsiMethod)) {
			// A disabled newline switch suppresses triggering in both branches.
			if (CommonSwitchEnum.disable.value.equals(newlineSwitch)) {
				return Optional.empty();
			}
			return functionTrigger(psiFile, element, editor, newLineOffset, preLineEndOffset, proactivelyTrigger, aboveText, followingText);
		} else {
			if (CommonSwitchEnum.disable.value.equals(newlineSwitch)) {
				return Optional.empty();
			}
			// The insertion offset is one past newLineOffset; docComment, signature and
			// indentation come from the enclosing method and are null when there is none.
			return Optional.of(new TriggerPoint(newLineOffset + 1,
					preLineEndOffset,
					proactivelyTrigger,
					aboveText,
					followingText,
					JavaStringUtil.findDocComment(element),
					JavaStringUtil.findSignature(element),
					JavaStringUtil.getWhiteSpace(element, editor),
					"",
					mode));
		}
	}

	/**
	 * Builds the same TriggerPoint as the rawtext branch but with mode "function" and an empty
	 * retrieved context.
	 */
	private static Optional<TriggerPoint> functionTrigger(PsiFile psiFile, PsiElement element,
														  Editor editor,
														  Integer newLineOffset,
														  Integer preLineEndOffset,
														  boolean proactivelyTrigger,
														  String aboveText,
														  String followingText) {
		String mode = "function";
		String whiteSpace = JavaStringUtil.getWhiteSpace(element, editor);
		String methodSignature = JavaStringUtil.findSignature(element);
		String docComment = JavaStringUtil.findDocComment(element);
		String retrievedContext = "";
		return Optional.of(new TriggerPoint(newLineOffset + 1,
				preLineEndOffset,
				proactivelyTrigger,
				aboveText,
				followingText,
				docComment,
				methodSignature,
				whiteSpace,
				retrievedContext,
				mode));
	}

	/**
	 * Limits the context to 450 whitespace-separated words including the import text. For example,
	 * a 50-word importString leaves 400; a str of under 400 words is returned as is, otherwise
	 * whole lines are taken from the end while the running word count stays within 400, and
	 * importString is put in front. Import text over 450 words yields "". A line with leading
	 * whitespace counts an extra empty token.
	 */
	public static String splitString(String str, String importString) {
		//将字符串按照空格分割
		String[] words = str.split("\\s+");
		String[] importStringWord = importString.split("\\s+");
		if (importStringWord.length > 450) {
			return "";
		}
		//最大词数为450，减去需要加进去的import上下文
		int number = 450 - importStringWord.length;
		if (words.length < number) {
			return str;
		} else {
			//从文件尾逐行遍历并拼接代码，直到超过剩余词数number
			String[] sentences = str.split("\n");
			StringBuilder sb = new StringBuilder();
			int count = 0;
			for (int i = sentences.length - 1; i >= 0; i--) {
				String[] tempWords = sentences[i].split("\\s+");
				count = count + tempWords.length;

				if (count > number) {
					break;
				} else {
					sb.insert(0, sentences[i] + "\n");
				}
			}
			sb.insert(0, importString + "\n");
			return sb.toString().trim();
		}
	}

	/**
	 * A method's or class's name identifier is recognised by its parent type and the presence of
	 * an earlier sibling such as the modifier list.
	 */
	public static boolean isJavaMethod(PsiElement psiElement) {
		return psiElement instanceof PsiIdentifier && psiElement.getParent() instanceof PsiMethod && psiElement.getPrevSibling() != null;
	}

	public static boolean isJavaClass(PsiElement psiElement) {
		return psiElement instanceof PsiIdentifier && psiElement.getParent() instanceof PsiClass && psiElement.getPrevSibling() != null;
	}


	/**
	 * 判断符号的类型
	 */
	public static String getSymbolTypeByASTNode(ASTNode node, PsiElement psiElement) {
		if (psiElement instanceof PsiClass) {
			if (((PsiClass) psiElement).isEnum()) {
				return "ENUM";
			}
			if (((PsiClass) psiElement).isInterface()) {
				return "INTERFACE";
			}
		}
		return node.getElementType().toString();
	}

	public static PsiElement getParentMethod(PsiElement psiElement) {
		return PsiTreeUtil.getParentOfType(psiElement, PsiMethod.class);
	}

	/**
	 * The result lists every class, then every method, then every field in the file, nested ones
	 * included, each group in the tree collection's order.
	 */
	public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
		List<PsiElement> symbols = new ArrayList<>();
		PsiClass[] classes = PsiTreeUtil.collectElementsOfType(file, PsiClass.class).toArray(new PsiClass[0]);
		Collections.addAll(symbols, classes);
		PsiMethod[] methods = PsiTreeUtil.collectElementsOfType(file, PsiMethod.class).toArray(new PsiMethod[0]);
		Collections.addAll(symbols, methods);
		PsiField[] fields = PsiTreeUtil.collectElementsOfType(file, PsiField.class).toArray(new PsiField[0]);
		Collections.addAll(symbols, fields);
		return symbols;
	}
}
