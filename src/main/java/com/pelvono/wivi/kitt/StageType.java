/*
 * Stage kinds; parse needs the exact upper-case constant name.
 */
package com.pelvono.wivi.kitt;

public enum StageType {
	SOFTWARE_UPDATE, SCRIPT;

	public static StageType parse(String name) {
		return Enum.valueOf(StageType.class, name);
	}

}
