package com.pelvono.wivi.kitt;

/**
 * An action to perform on invalidation.
 */
public enum InvalidationAction {
	/**
	 * When invalidation fails, immediately fail the parent KittJob.
	 */
	ABORT,
	/**
	 * When invalidation fails, remove the KittStage from the parent KittJob.
	 */
	REMOVE
}
