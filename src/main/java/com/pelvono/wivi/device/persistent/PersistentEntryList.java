package com.pelvono.wivi.device.persistent;

import com.pelvono.wivi.WiViUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** Represents a VCAN4 entries block. */
class PersistentEntryList
{
	/** Size of each entry row in bytes. */
	private int entrySize;
	
	/** Only entries that are in use. */
	private ArrayList<PersistentEntry> entries = new ArrayList<PersistentEntry>(30);

	PersistentEntryList(byte[] data, int firmwareVersion)
	{
		int idx = 0;
		if(firmwareVersion < 32)
		{
			entrySize = 16;
			
			short unknownA = WiViUtils.readShortLe(data, idx);
			idx+=2;
			
			idx = 510; //Jump to last field
		}
		else
		{
			entrySize = 14;
			
			short unknownA = WiViUtils.readShortLe(data, idx);
			idx+=2;
			
			short unknownB = WiViUtils.readShortLe(data, idx);
			idx+=2;
			
			idx = 424;
		}
		
		short unknownC = WiViUtils.readShortLe(data, idx);
		idx+=2;
		
		for(int i = 4; i < entrySize*30; i+=entrySize)
		{
			byte[] lines = Arrays.copyOfRange(data, i, i+entrySize);
			PersistentEntry entry = new PersistentEntry(lines);

			if(entry.isUsed())
			{
				entries.add(entry);
			}
		}
		
		entries.trimToSize();
	}

	public ArrayList<PersistentEntry> getEntries()
	{
		return entries;
	}
}
