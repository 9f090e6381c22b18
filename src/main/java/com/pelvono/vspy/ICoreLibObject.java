/*
 * Declares accessors for a native pointer and its ownership flag.
 */
package com.pelvono.vspy;

public interface ICoreLibObject {
	int getPtr();
	
	void setPtr(int ptr);
	
	boolean getOwnership();
	
	void setOwnership(boolean value);
}
