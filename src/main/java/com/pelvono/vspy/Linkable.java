/*
 * Gives native-backed wrappers a place in a named tree and converts between them and vspy URIs.
 * Subclasses register themselves in static blocks, filling two static maps that resolve reads.
 * buildUri writes either an opaque hex pointer or a path of names gathered from the node up to its
 * top-level owner. resolve reverses this, using reflection for opaque URIs and findChild for
 * paths.
 */
package com.pelvono.vspy;

import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public abstract class Linkable extends CoreLibObject implements ILinkable {
	public static final String MIME_TYPE_HEADER = "vnd.pelvono.vspy/";
	public static final String URI_SCHEME = "vspy";
	
	/**
	 * Maps a full MIME type to its TypeInfo; registering the same name again replaces the earlier
	 * entry.
	 */
	static private HashMap mConstructors = new HashMap();

	static private HashMap mMimeTypes = new HashMap();

	// Pushes the names from this node up to its top-level owner; false if the chain cannot be named.
	private static boolean buildPath( Stack stack, ILinkable start ) 
	{
		String name = start.getLinkableName();
		if( name == null )
			return false;
		stack.push( name );
		ILinkable owner = start.getLinkableOwner();
		if( owner == null ) 
		{
			// A chain that ends at an owner-less node counts only if that node is marked
			// top-level.
			return start.isLinkableTopLevel();
		}
		else
		{
			return buildPath( stack, owner );
		}
	}

	public static String lookupMimeType(Class type) {
		return (String) mMimeTypes.get(type);
	}

	/**
	 * Called from subclass static blocks, so resolve knows a type only once its class has been
	 * initialized. For example, DiagnosticJobImpl is registered under
	 * vnd.pelvono.vspy/DiagnosticJobImpl.
	 */
	public static void registerType(String typeName, Class type) {
		mMimeTypes.put(type, MIME_TYPE_HEADER+typeName);
		
		Linkable$TypeInfo info = new Linkable$TypeInfo();
		info.type = type;
		try
		{
			// A class without a public single-int constructor still gets registered, but with
			// constructor null, so opaque resolve returns null for it.
			info.constructor = type.getConstructor(new Class[] {int.class});
		}
		catch(Exception e)
		{}
		mConstructors.put(MIME_TYPE_HEADER+typeName, info);
	}

	public static void registerType(String typeName, Class type, Class argType) {
		Linkable$TypeInfo info = new Linkable$TypeInfo();
		info.type = type;
		info.argType = argType;
		try {
			info.constructorWithArg = type.getConstructor(new Class[] {int.class, Class.class});
		}
		catch(Exception e)
		{}
		mConstructors.put(MIME_TYPE_HEADER+typeName, info);
	}

	/**
	 * Returns null for a MIME type outside vnd.pelvono.vspy/, for an unregistered type, or for a
	 * path that leads to no matching node.
	 */
	public static Linkable resolve(cicsSpyCE ce, Uri source, String mimeType) {
		Linkable result = null;
		if( mimeType.startsWith(MIME_TYPE_HEADER) )
		{
			if(source.isOpaque())
			{
				Linkable$TypeInfo info = (Linkable$TypeInfo) mConstructors.get(mimeType);
				if(info != null)
				{
					try
					{
						// Reads back the hex pointer that buildUri writes: vspy:1a2b gives 0x1a2b.
						// Text that is not hex, or hex above 7fffffff, throws; the exception is
						// printed and the result stays null.
						int ptr = Integer.parseInt(source.getSchemeSpecificPart(), 16);
						if(info.constructorWithArg != null)
							result = (Linkable) info.constructorWithArg.newInstance(ptr, info.argType);
						else if(info.constructor != null)
							result = (Linkable) info.constructor.newInstance(ptr);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Segments are consumed from the root downward, so the first one must name a child
				// of ce.
				List<String> reversePath = source.getPathSegments();
				if( reversePath.size() > 0 )
				{
					ILinkable topLevel = travelPath(ce, reversePath.iterator() );
		
					// The reached node is returned only when it exists and its type tail matches
					// the requested MIME type.
					if(topLevel != null && mimeType.endsWith(topLevel.getMimeTypeTail()))
						result = (Linkable) topLevel;
				}
			}
		}
		
		return result;
	}

	private static ILinkable travelPath(ILinkable current, Iterator iter)
	{
		// A segment naming no child ends the walk with null
		if(current != null && iter.hasNext())
			return travelPath(current.findChild((String) iter.next()), iter);
		else
			return current;
	}

	/**
	 * Reorders 0xAARRGGBB into 0x00BBGGRR and drops alpha: 0xFF112233 becomes 0x332211.
	 */
	public int androidToWindowsColor(int androidLayout) {
		return 	((((androidLayout & 0xff) << 8) 
			    + 
			    ((androidLayout >> 8) & 0xff)) << 8) 
			    + 
			    ((androidLayout >> 16) & 0xff);
	}
	
	public final Uri buildUri() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(URI_SCHEME);
		if( mParent == null && mTopLevel == false )
		{
			// With neither a parent nor a top-level mark there is no path, so the node is named by
			// its hex pointer: 0x1a2b gives vspy:1a2b.
			builder.opaquePart(String.format("%x", getPtr()));
		}
		else
		{
			// buildPath pushes this node's name first, so popping yields segments from the
			// top-level name down to this node.
			Stack path = new Stack();
			if( buildPath(path, this) )
			{
				while(!path.empty())
					builder.appendPath((String) path.pop());
				
			} else {
				// Reached when some name in the chain is null or the root is not top-level.
				builder.opaquePart(String.format("%x", getPtr()));
			}
		}
		return builder.build();
	}

	@Override
	public ILinkable findChild(String uri) {
		return null;
	}
	protected ILinkable mParent = null;

	@Override
	public String getLinkableName() {
		return mName;
	}

	@Override
	public ILinkable getLinkableOwner() {
		return mParent;
	}

	@Override
	public String getMimeType() {
		return MIME_TYPE_HEADER+getMimeTypeTail();
	}
	protected String mName = null;

	protected boolean mTopLevel = false;

	/**
	 * Returns null both when no child matches and when the child found is not a Linkable; the
	 * failed cast is reported on stderr.
	 */
	public final Linkable getNamedChild(String uri) {
		Linkable result = null;
		try {
			ILinkable proposedChild = findChild(uri);
			if (proposedChild != null) {
				result = (Linkable) proposedChild;
			}
		} catch (Exception e) {
			System.err.println("Bad cast in getNamedChild");
		}
		return result;
	}

	@Override
	public boolean isLinkableTopLevel() {
		return mTopLevel;
	}

	public Linkable() {

	}

	public Linkable(int ptr) {
		super(ptr);
	}

	public Linkable(int ptr, ILinkable parent, String name) {
		super(ptr);
		mParent = parent;
		mName = name;
	}

	public Linkable(int ptr, ILinkable parent) {
		super(ptr);
		mParent = parent;
	}

	public Linkable(int ptr, String name, boolean topLevel) {
		super(ptr);
		mName = name;
		mTopLevel = topLevel;
	}

	@Override
	public void setLinkableOwner(ILinkable owner) {
		mParent = owner;

	}

	/**
	 * Repointing drops the parent, so buildUri falls back to the hex pointer unless the node is
	 * top-level.
	 */
	@Override
	public void setPtr(int ptr) {
		super.setPtr(ptr);
		mParent = null;
	}

	/**
	 * Inverts androidToWindowsColor, with Color.rgb forcing alpha to 0xFF: 0x332211 becomes
	 * 0xFF112233.
	 */
	public int windowsToAndroidColor(int windowsLayout) {
		return Color.rgb(Color.blue(windowsLayout),
						Color.green(windowsLayout),
						Color.red(windowsLayout));
	}
}
