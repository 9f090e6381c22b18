package com.pelvono.vspy;

import java.lang.reflect.Constructor;

/**
 * One entry per registered MIME type; resolve prefers constructorWithArg and uses constructor only
 * when that is null.
 */
class Linkable$TypeInfo {
	
	/**
	 * The constructor taking only the native pointer.
	 */
	Constructor constructor = null;
	/**
	 * The constructor taking the native pointer and an extra argument.
	 */
	Constructor constructorWithArg = null;

	/**
	 * The registered type.
	 */
	Class type = null;

	/**
	 * The type passed as the extra constructor argument.
	 */
	Class argType = null;
};
