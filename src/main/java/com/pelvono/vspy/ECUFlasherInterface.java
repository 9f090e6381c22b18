/*
 * Wraps a native ECU flasher, naming it in the Linkable tree by its flasher key. The FS constants
 * number the flasher states from 0 to 8. Its public single-int constructor is found when the class
 * registers, so resolve can rebuild it from an opaque hex URI.
 */
package com.pelvono.vspy;

public class ECUFlasherInterface extends LinkableWithKey {
	public static final String MIME_TYPE_TAIL = ECUFlasherInterface.class.getSimpleName();
	/***** eicsFlasherState *****/ 
    public static final int FSInvalidFilePath = 0;
    public static final int FSFailedToLoad = 1;
    public static final int FSUninitialized = 2;
    public static final int FSInitializing = 3;
    public static final int FSInitialized = 4;
    public static final int FSStopped = 5;
    public static final int FSRunning = 6;
    public static final int FSFailed = 7;
    public static final int FSPassed = 8;	
	static 	{
		registerType(MIME_TYPE_TAIL, ECUFlasherInterface.class);
	};
	
	public ECUFlasherInterface(int ptr)
	{
		super(ptr);
	}
	
	public ECUFlasherInterface(int ptr, ILinkable parent)
	{
		super(ptr, parent);
	}
	
	/**
	 * Builds a new owning cicsString from the native key on every call; it is not cached.
	 */
	public cicsString getFlasherKey()
	{
		return new cicsString(libvspy.clECUFlasherInterfaceGetFlasherKey(m_This), true);
	}
	
	public int getFlasherState()
	{
		return libvspy.clECUFlasherInterfaceGetFlasherState(m_This);
	}
	
	/**
	 * LinkableWithKey uses this key as the node name whenever no name was given.
	 */
	@Override
	public cicsString getKey() {
		return getFlasherKey();
	}

	@Override
	public String getMimeTypeTail() {
		return MIME_TYPE_TAIL;
	}
	
	public int getProgress()
	{
		return libvspy.clECUFlasherInterfaceGetProgress(m_This);
	}
	
	public int getStatus()
	{
		return libvspy.clECUFlasherInterfaceGetStatus(m_This);
	}
	
	public void setCANSettingsCANFD(boolean canfd)
	{
		libvspy.clECUFlasherInterfaceSetCANSettingsCANFD(m_This, canfd);
	}
	
	public void setCANSettingsCANTXDL(int canTXDL)
	{
		libvspy.clECUFlasherInterfaceSetCANSettingsCANTXDL(m_This, canTXDL);
	}
	
	/**
	 * Returns the native call's boolean result directly.
	 */
	public boolean start()
	{
		return libvspy.clECUFlasherInterfaceStart(m_This);
	}
	
	public void stop()
	{
		libvspy.clECUFlasherInterfaceStop(m_This);
	}
}
