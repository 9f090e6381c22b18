package com.pelvono.wivi.kitt;

/**
 * An action to perform when a KittStage reaches max failures.
 */
public enum MaxFailureAction {
	/**
	 * When a Kitt stage reaches maximum attempts, abort the parent KittJob immediately.
	 */
	ABORT,
	/**
	 * When a Kitt stage reaches maximum attempts, continue execution to the following KittStage.
	 */
	NEXT_STAGE,
	;

	public static MaxFailureAction parse(String name) {
		return Enum.valueOf(MaxFailureAction.class, name);
	}

}
