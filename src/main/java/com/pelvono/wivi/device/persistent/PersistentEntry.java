package com.pelvono.wivi.device.persistent;

import com.pelvono.wivi.WiViUtils;

/** Represents a VCAN4 data entry. */
public class PersistentEntry
{
	/** An array of every PersistentBlockType. Prevents the need to call
	 * the expensive values() method. */
	public static PersistentBlockType[] TYPES = PersistentBlockType.copyValues();
	
	/** The number of sectors this block takes up. */
	private int sectorCount;
	
	/** Type of data this block holds. */
	private PersistentBlockType type;
	
	PersistentEntry(byte[] buffer)
	{
		int idx = 0;
		int timestamp = WiViUtils.readIntLe(buffer, idx);
		idx+=4;
		
		sectorCount = WiViUtils.readIntLe(buffer, idx);
		idx+=4;
		
		short typeIndex = WiViUtils.readShortLe(buffer, idx);
		idx+=2;
		
		if(typeIndex < 0 || typeIndex > TYPES.length-1)
		{
			type = PersistentBlockType.Unknown;
		}
		else
		{
			type = TYPES[typeIndex];
		}
		
		short counter = WiViUtils.readShortLe(buffer, idx);
		idx+=2;
		
		short size = WiViUtils.readShortLe(buffer, idx);
		idx+=2;
		
		if(buffer.length == 16)
		{
			short elapsedMS = WiViUtils.readShortLe(buffer, idx);
			idx+=2;
		}
	}

	public int getSectorCount()
	{
		return sectorCount;
	}

	public boolean isUsed()
	{
		return (type != PersistentBlockType.Unused);
	}
}
