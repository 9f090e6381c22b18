/*
 * Lets objects form a named tree that can be written out as vspy URIs and resolved back from them.
 */
package com.pelvono.vspy;

import android.net.Uri;

public interface ILinkable {
	Uri buildUri();

	ILinkable findChild(String uri);

	String getMimeType();
	String getMimeTypeTail();

	String getLinkableName();
	void setLinkableOwner(ILinkable parent);
	ILinkable getLinkableOwner();

	boolean isLinkableTopLevel();
}
