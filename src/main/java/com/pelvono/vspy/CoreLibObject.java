/*
 * Holds a native object's address as an int, together with a flag saying whether this wrapper owns
 * that object. A zero pointer marks a null wrapper. hashCode returns the pointer, so two wrappers
 * around one native object hash alike.
 */
package com.pelvono.vspy;

import android.net.Uri;

abstract class CoreLibObject {
	protected int m_This = 0;
	protected boolean allocated = false;
	
	public CoreLibObject()
	{
	
	}
	
	public CoreLibObject(int ptr)
	{
		m_This = ptr;
	}
	
	public CoreLibObject(int ptr, boolean canAccessOwnership)
	{
		m_This = ptr;
		allocated = canAccessOwnership;
	}
	
	public CoreLibObject(Uri uri)
	{
		
	}
	
	/**
	 * Copies both the pointer and the flag, so the copy and the original each claim the same
	 * ownership.
	 */
	public CoreLibObject(CoreLibObject rhs)
	{
		m_This = rhs.m_This;
		allocated = rhs.allocated;
	}
	
	public boolean getOwnership()
	{
		return allocated;
	}
	
	public int getPtr()
	{
		return m_This;
	}
	
	public int hashCode()
	{
		return m_This;
	}
	
	public boolean isNullPtr()
	{
		return m_This == 0;
	}
	
	public void setOwnership(boolean canAccessOwnership)
	{
		allocated = canAccessOwnership;
	}
	
	public void setPtr(int ptr)
	{
		m_This = ptr;
	}
}
