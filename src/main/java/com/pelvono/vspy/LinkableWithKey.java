/*
 * Makes a keyed native wrapper usable as a tree node even without an explicit name, by falling
 * back to its key string.
 */
package com.pelvono.vspy;

public abstract class LinkableWithKey extends Linkable {
	
	public LinkableWithKey()
	{
		super();
	}
	
	public LinkableWithKey(int ptr)
	{
		super(ptr);
	}
	
	public LinkableWithKey(int ptr, ILinkable parent)
	{
		super(ptr, parent);
	}
	
	public LinkableWithKey(int ptr, ILinkable parent, String name)
	{
		super(ptr, parent, name);
	}	
		
	public abstract cicsString getKey();

	@Override
	public String getLinkableName()
	{
		// getKey must then return a non-null cicsString, or this throws NullPointerException; its
		// toString becomes the URI path segment.
		if(mName == null)
			return getKey().toString();
		return mName;
	}
	
	public static final String CHILD_Key = "key";
	public static final String CHILD_Description = "description";
}
