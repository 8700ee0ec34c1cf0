/*
 * Holds the two required prompt settings, a JUnit version and a mock framework, which are read
 * back unchanged; construction fails with IllegalArgumentException when either value is null,
 * empty or whitespace only.
 */
package com.huawei.aicoder.ut.ut.prompt;

import org.apache.commons.lang3.StringUtils;

public class PromptConfig {

	private final String junit;
	private final String mock;

	public PromptConfig(String junit, String mock) {
		this.junit = junit;
		this.mock = mock;
		if(StringUtils.isBlank(junit))
			throw new IllegalArgumentException("junit cannot be empty");
		if(StringUtils.isBlank(mock))
			throw new IllegalArgumentException("mock framework cannot be empty");
	}

	public String getJunit() {
		return junit;
	}

	public String getMock() {
		return mock;
	}
}
