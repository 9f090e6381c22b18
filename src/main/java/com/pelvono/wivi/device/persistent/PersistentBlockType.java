package com.pelvono.wivi.device.persistent;

public enum PersistentBlockType
{
	Unused,
	PersistentSignals,
	PersistentLogData,
	Unknown;
	
	/** Returns a copy of the array returned by values(). */
	public static PersistentBlockType[] copyValues()
	{
		return values().clone();
	}
}
