package com.pelvono.wivi.kitt;

/**
 * An action to perform post KittStage failure execution.
 */
public enum PostFailureAction {
	/**
	 * Continues execution to the next attempt without any action.
	 */
	CONTINUE,
	/**
	 * Performs a device reboot before continuing to the next attempt at stage execution.
	 */
	REBOOT,
	;

	public static PostFailureAction parse(String name) {
		return Enum.valueOf(PostFailureAction.class, name);
	}

}
