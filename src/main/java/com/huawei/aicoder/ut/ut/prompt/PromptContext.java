/*
 * Combines a PromptConfig with one class and one of its methods into a UTPromptRequest for unit
 * test generation. The three inputs are stored at construction and only read when getPromptRequest
 * is called, so the context can be built early and the request produced later.
 */
package com.huawei.aicoder.ut.ut.prompt;

import com.huawei.aicoder.ut.ut.ast.ClassElement;
import com.huawei.aicoder.ut.ut.ast.MethodElement;
import com.huawei.aicoder.ut.ut.dto.UTPromptRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理PromptConfig、ClassElement、MethodElement的临时上下文对象
 */
public class PromptContext {
	private static final Logger log = LoggerFactory.getLogger(PromptContext.class);
	private final ClassElement clazz;
	private final MethodElement method;
	private final PromptConfig config;

	/**
	 * No argument is checked for null here; a null config, class or method only fails later, when
	 * getPromptRequest dereferences it.
	 */
	public PromptContext(PromptConfig config, ClassElement clazz, MethodElement method) {
		super();
		this.clazz = clazz;
		this.method = method;
		this.config = config;
	}

	/**
	 * 生成待方法指定的UT模型Prompt内容
	 * @return 待方法指定的UT模型Prompt内容
	 */
	public UTPromptRequest getPromptRequest() {
		// Settings come from the config, the method placeholder from the method's declaration and
		// its branches, and the class name from the class; the method and constructor context are
		// derived by the class from this method.
		return new UTPromptRequest()
				.setJunitVersion(config.getJunit())
				.setMockFramework(config.getMock())
				.setMethodPlaceholder(method.getMethodDeclaration())
				.setClassPlaceholder(clazz.getName())
				.setBranchContext(method.getBranches())
				.setMethodContext(clazz.toMethod(method))
				.setConstructor(clazz.toConstructor(method))
				;
	}
}
