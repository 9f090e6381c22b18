/*
 * Wraps a native flash manager and turns its native results into wrapper objects.
 */
package com.pelvono.vspy;

public class DPSFlashManager extends Linkable {
	public static final String MIME_TYPE_TAIL = DPSFlashManager.class.getSimpleName();
	static {
		registerType(MIME_TYPE_TAIL, DPSFlashManager.class);
	}
	
	public DPSFlashManager(int ptr, String uri, boolean canAccessOwnership) {
		super(ptr, uri, canAccessOwnership);
	}

	@Override
	public String getMimeTypeTail() {
		return MIME_TYPE_TAIL;
	}

	/**
	 * The returned cicsString is built with ownership true around the native result.
	 */
	public cicsString addFlasherFromFile(cicsString fileName, cicsString devicekey) {
		int result = libvspy.clDPSFlashManagerAddFlasherFromFile(m_This, fileName.getPtr(), devicekey.getPtr());
		return new cicsString(result, true);
	}

	/**
	 * The flasher has no parent or name here; a native zero result shows up as isNullPtr.
	 */
	public ECUFlasherInterface getFlasherFromKey(cicsString devicekey) {
		int result = libvspy.clDPSFlashManagerGetFlasherFromKey(m_This, devicekey.getPtr());
		return new ECUFlasherInterface(result);
	}
}
