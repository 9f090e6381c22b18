/*
 * Wraps a native diagnostic job and exposes its parts as named children in the Linkable tree.
 * findChild creates each child from a libvspy getter the first time its key is asked for and
 * caches it in a field. The typed getters route through getNamedChild, so they return that cached
 * object, or null when the cast to Linkable fails. Each boolean query converts a native int
 * result.
 */
package com.pelvono.vspy;

public class DiagnosticJobImpl extends Linkable {
	public static final String MIME_TYPE_TAIL = DiagnosticJobImpl.class.getSimpleName();
	static {
		registerType(MIME_TYPE_TAIL, DiagnosticJobImpl.class);
	}
	/**
	 * These keys are both findChild's lookup names and the names children get, so they appear as
	 * URI path segments below this job.
	 */
	public static final String CHILD_NetworkKey = "networkKey";
	public static final String CHILD_ECUKey = "ecuKey";
	public static final String CHILD_Messages = "msgs";
	public static final String CHILD_TransmitMessages = "txmsgs";
	public static final String CHILD_Signals = "sigs";
	public static final String CHILD_ResultsTree = "results";
	public static final String CHILD_Buffer = "buffer";
	public static final String CHILD_ECU = "ecu";
	public static final String CHILD_DoIPVehicle = "doIPVehicle";

	/**
	 * The third argument is stored as this job's own node name in Linkable.
	 */
	public DiagnosticJobImpl(int ptr, ILinkable parent, String uri) {
		super(ptr, parent, uri);
	}

    /**
     * Here only a native value of exactly 1 gives true; methods such as checkStatus treat any
     * nonzero as true.
     */
    public boolean HasGMLANECU() 
    {
        return libvspy.clDiagnosticJobHasGMLANECU(m_This) == 1 ? true : false;
    }

    public boolean IsDoIP()
    {
        return (libvspy.clDiagnosticJobIsDoIP(m_This) == 1 ? true : false);
    }

    public boolean IsValidIPAddress()
    {
        return (libvspy.clDiagnosticJobIsValidIPAddress(m_This) == 1 ? true : false);
    }

    /**
     * status must not be null, since its getPtr is called unconditionally.
     */
    public boolean checkStatus(cicsString status)
    {
        return (libvspy.clDiagnosticJobCheckStatus(m_This, status.getPtr()) == 0 ? false : true);
    }
	
	/**
	 * Child caches start null and are filled by findChild; nothing here clears them, so a child
	 * keeps the native pointer it was first created with.
	 */
	private cicsCollection messages;
	private cicsCollection signals;
	private cicsCollection transmitMessages;
	private cicsStringArray resultsTree;
	private cicsspyBuffer buffer;
	private cicsspyECU ecu;
	private cicsString doIPVehicle;
	private cicsString networkKey;
	private cicsString ecuKey;

	// Children are created lazily from the native job and cached.
	@Override
	public ILinkable findChild(String child)
	{
		ILinkable retVal = null;
		if( child.equals(DiagnosticJobImpl.CHILD_Messages) )
		{
			if(messages == null)
			{
				// One native getter supplies messages and signals together, and the collection's
				// element type is cicsMessageAndSignal.
				int result = libvspy.clDiagnosticJobGetMessagesAndSignals(m_This);
				// Passing this and child gives the collection a parent and a name, so its URI ends
				// in the segment msgs below this job.
				messages = new cicsCollection(result, cicsMessageAndSignal.class, this, child);
			}
			retVal = messages;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_TransmitMessages) )
		{
			if(transmitMessages == null)
			{
				int result = libvspy.clDiagnosticJobGetTransmitMessages(m_This);
				transmitMessages = new cicsCollection(result, cicsTransmitMessage.class, this, child);
			}
			retVal = transmitMessages;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_Signals) )
		{
			if(signals == null)
			{
				int result = libvspy.clDiagnosticJobGetSignals(m_This);
				signals = new cicsCollection(result, cicsspySignal.class, this, child);
			}
			retVal = signals;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_ResultsTree) )
		{
			if(resultsTree == null)
			{
				int result = libvspy.clDiagnosticJobGetResultsTree(m_This);
				resultsTree = new cicsStringArray(result, this, child);
			}
			retVal = resultsTree;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_Buffer) )
		{
			if(buffer == null)
			{
				int result = libvspy.clDiagnosticJobGetBuffer(m_This);
				buffer = new cicsspyBuffer(result, this, child);
			}
			retVal = buffer;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_NetworkKey) )
		{
			if(networkKey == null)
			{
				int result = libvspy.clDiagnosticJobGetNetworkKey(m_This);
				// Key strings are wrapped with the one-argument cicsString constructor and cached
				// like the collections.
				networkKey = new cicsString(result);
			}
			retVal = networkKey;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_ECUKey) )
		{
			if(ecuKey == null)
			{
				int result = libvspy.clDiagnosticJobGetECUKey(m_This);
				ecuKey = new cicsString(result);
			}
			retVal = ecuKey;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_ECU) )
		{
			if(ecu == null)
			{
				// The ecu child comes from the GMLAN ECU getter; HasGMLANECU is the separate query
				// for whether one exists.
				int result = libvspy.clDiagnosticJobGetGMLANECU(m_This);
				ecu = new cicsspyECU(result);
			}
			retVal = ecu;
		}
		else if( child.equals(DiagnosticJobImpl.CHILD_DoIPVehicle) )
		{
			if(doIPVehicle == null)
			{
				int result = libvspy.clDiagnosticJobGetDoIPVehicle(m_This);
				doIPVehicle = new cicsString(result);
			}
			retVal = doIPVehicle;
		}
		// An unknown key leaves retVal null, so unknown children resolve to null.
		return retVal;
	}
	
	/**
	 * Returns null if the buffer child cannot be cast to Linkable, because getNamedChild swallows
	 * the failed cast.
	 */
	public cicsspyBuffer getBuffer()
	{
		return (cicsspyBuffer)getNamedChild(CHILD_Buffer);
	}
	
	public cicsString getDoIPVehicle()
	{
		return (cicsString)getNamedChild(CHILD_DoIPVehicle);
	}
	
	public cicsString getECUKey()
	{
		return (cicsString)getNamedChild(CHILD_ECUKey);
	}
	
	public cicsspyECU getGMLANECU()
	{
		return (cicsspyECU)getNamedChild(CHILD_ECU);
	}
	
	/**
	 * Unlike the child getters, the state is read from native code on every call and never cached.
	 */
	public int getJobState()
	{
        return libvspy.clDiagnosticJobGetJobState(m_This);
	}
	
	public cicsCollection getMessages()
	{
		return (cicsCollection)getNamedChild(CHILD_Messages);
	}
	
	@Override
	public String getMimeTypeTail() {
		return MIME_TYPE_TAIL;
	}
	
	public cicsString getNetworkKey()
	{
		return (cicsString)getNamedChild(CHILD_NetworkKey);
	}
	
	public cicsStringArray getResultsTree()
	{
		return (cicsStringArray)getNamedChild(CHILD_ResultsTree);
	}
	
	public cicsCollection getSignals()
	{
		return (cicsCollection)getNamedChild(CHILD_Signals);
	}
	
	public cicsCollection getTransmitMessages()
	{
		return (cicsCollection)getNamedChild(CHILD_TransmitMessages);
	}
	
    /**
     * This query and the ones after it map a native zero to false and every other value to true.
     */
    public boolean hasBeenProcessed()
    {
        return libvspy.clDiagnosticJobGetHasBeenProcessed(m_This)==0 ? false : true;
    }
	
    public boolean initJob()
    {
        return libvspy.clDiagnosticJobInitJob(m_This)==0 ? false : true;
    }
    
	public boolean isEnabled()
	{
		return libvspy.clDiagnosticJobGetEnabled(m_This)==0 ? false : true;
	}
	
    public boolean isSuccess()
    {
        return libvspy.clDiagnosticJobIsSuccess(m_This)==0 ? false : true;
    }
    
    public boolean processJobBuffer()
    {
        return libvspy.clDiagnosticJobProcessJobBuffer(m_This)==0 ? false : true;
    }
    
    public boolean resetJob()
    {
        return libvspy.clDiagnosticJobResetJob(m_This)==0? false : true;
    }
    
    public boolean startService()
    {
        return libvspy.clDiagnosticJobStartService(m_This)==0 ? false : true;
    }
    
    public boolean stopService()
    {
        return libvspy.clDiagnosticJobStopService(m_This)==0 ? false : true;
    }	 
}
