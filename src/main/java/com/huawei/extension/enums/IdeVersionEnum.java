/*
 * Maps four IDE version constants to integers, readable through getVersionNumber; IDE_VERSION_203
 * carries 203.
 */
package com.huawei.extension.enums;

/**
 * IDE version enum.
 *
 */
public enum IdeVersionEnum {
	/**
	 * IDE Version
	 */
	IDE_VERSION_231(231),
	IDE_VERSION_203(203),
	IDE_VERSION_202(202),
	IDE_VERSION_193(193);

	final int versionNumber;

	public int getVersionNumber() {
		return this.versionNumber;
	}

	IdeVersionEnum(int versionNumber) {
		this.versionNumber = versionNumber;
	}
}
