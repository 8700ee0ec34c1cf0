/*
 * Pairs each of three feature constants with a fixed string returned by getName.
 */
package com.huawei.snap.chat.model;

public enum SKUFeatureEnum {
	RAG_AGENT("RagAgent"), AGENT_CENTER("AgentCenter"), CODEBASE("codebase");

	private final String name;

	SKUFeatureEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
