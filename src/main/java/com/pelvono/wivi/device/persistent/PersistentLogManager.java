package com.pelvono.wivi.device.persistent;

import com.pelvono.wivi.App;
import com.pelvono.wivi.LogDatabase;
import com.pelvono.wivi.WiViUtils;
import com.pelvono.wivi.device.CoreMiniHeader;
import com.pelvono.wivi.device.CoreMiniManager;
import com.pelvono.wivi.device.SdCardReader;
import com.pelvono.wivi.fileevent.FileEvent;
import com.pelvono.wivi.fileevent.FileEventDatabase;
import com.pelvono.wivi.protocol.client.Client;
import com.pelvono.wivi.settings.AppPreferences;
import com.pelvono.wivi.settings.PreferenceKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Handles finding and uploading persistent log data. */
public class PersistentLogManager
{
	private CoreMiniHeader header;

	/** The number of times a load was attempted. */
	private int loadAttempts = 0;
	
	/** Used to get last known information about the card. */
	private final CoreMiniManager coreMiniManager;

	/** Used to read data in blocks. */
	private final SdCardReader sdCardReader;

	/** Byte signature for the list block. */
	private final byte[] magic = { (byte)0xBB, (byte)0xDD };
	
	/** The block containing the persistent data signatures and offsets. */
	private PersistentEntryList parsedBlock;
	
	private boolean loaded = false;
	private boolean uploadPending = false;

	private byte[] data;
	private final File uploadDirectory;
	private long checksum;
	
	private static final PersistentLogManager INSTANCE = new PersistentLogManager();

	private PersistentLogManager()
	{
		coreMiniManager = CoreMiniManager.INSTANCE;
		sdCardReader = SdCardReader.getInstance();
		uploadDirectory = new File(App.getContext().getExternalFilesDir(null), "Persistent");
		checksum = AppPreferences.getInstance().getLongPref(PreferenceKey.PERSISTENT_CHECKSUM, 0L);
		load();
	}
	
	/** Attempts to load the needed state information. */
	private void load() 
	{
		loaded = false;

		header = coreMiniManager.getHeader();
		if(header == null)
		{
			return;
		}

		// Lowest sector index of data
		final int firstSector = header.persistentSector;

		byte[] startBlock = new byte[512];
		
		try
		{
			sdCardReader.skipToSector(firstSector);
			sdCardReader.readBytes(startBlock, 0, startBlock.length);
		}
		catch(IOException ioe)
		{
			LogDatabase.debug("PersistentLogData", ioe.getMessage(), false);
		}

		byte[] sectorMagic = new byte[2];
		
		sectorMagic[1] = startBlock[0];
		sectorMagic[0] = startBlock[1];
		
		if (Arrays.equals(magic, sectorMagic))
		{
			parsedBlock = new PersistentEntryList(startBlock, coreMiniManager.getVersion());
			loaded = (parsedBlock.getEntries().size() > 0);
		}

		loadAttempts += 1;
	}

	/** Attempt upload if applicable.
	 * @return True if an upload was scheduled.
	 */
	public boolean scheduleUpload()
	{
		//Attempting to load data from the device if prev attempts failed.
		if (!loaded && loadAttempts < 5)
		{
			load();
		}
		
		//If we're loaded and haven't read in the header
		if (loaded && !uploadPending)
		{
			header = coreMiniManager.getHeader();
			if(header == null)
			{
				return false;
			}

			// Lowest sector index of data
			final int firstSector = header.persistentSector;
			int sectorCount = 0;
			
			for(PersistentEntry entry : parsedBlock.getEntries())
			{
				sectorCount+=entry.getSectorCount();
			}
			
			if(sectorCount > 0)
			{
				sectorCount++; //Add 1 for the list of entries
			}
			else
			{
				sectorCount = 0;
			}
			
			// Number of bytes to read in uploading
			int amountToRead = sectorCount * 512;

			byte[] ret = new byte[amountToRead];
			int readBytes = 0;
			if(firstSector == 0 || amountToRead == 0) 
			{
				LogDatabase.error("PersistentLogData", "No data to upload from sector " + firstSector + " for " + amountToRead + " bytes");
				ret = new byte[0];
			}
			else
			{
				try
				{
					sdCardReader.skipToSector(firstSector);
					while(readBytes < amountToRead)
					{
						int read = sdCardReader.readBytes(ret, readBytes, amountToRead - readBytes);
						if(read < 0)
						{
							throw new IOException("End of card");
						}
						readBytes += read;
					}
				}
				catch(IOException ioe)
				{
					LogDatabase.error("PersistentLogData", "Failed to read persistent data from sector: " + firstSector + " for " + amountToRead + " bytes");
					ret = new byte[0];
				}
			}

			data = ret;
			
			long newCheck = WiViUtils.sumBytes(data);
			
			if(newCheck != checksum)
			{
				uploadPending = true;
				boolean success = true;

				String message = null;
				
				if(!uploadDirectory.exists() && !uploadDirectory.mkdirs())
				{
					message = "Cannot make upload directory: " + uploadDirectory;
					success = false;
				}
				else if(uploadDirectory.getUsableSpace() < 26214400L)
				{
					message = "Cannot schedule upload: low disk space, less than 25 MB";
					success = false;
				}
				else if(data.length == 0)
				{
					success = false;
				}
				else
				{
					File dstFile = new File(uploadDirectory, "persistent.data");
					FileOutputStream fos;
					try
					{
						fos = new FileOutputStream(dstFile);
						fos.write(data, 0, data.length);
						fos.flush();
						fos.close();

						FileEvent ev = new FileEvent();
						ev.timestamp = System.currentTimeMillis();
						ev.path = dstFile.getPath();
						ev.size = dstFile.length();
						ev.type = Client.UploadStart.Type.VEHICLE_DATA;
						ev.sequence = 0;
						ev.resume = 0;
						ev.status = 0;
						ev.md5 = WiViUtils.md5OfFile(dstFile);
						ev.deleteWhenDone = true;
						ev.needToZip = true;

						FileEventDatabase evDb = FileEventDatabase.getInstance();
						if(evDb.addEventIfNew(ev))
						{
							checksum = WiViUtils.sumBytes(data);
							AppPreferences.getInstance().setStringPref(PreferenceKey.PERSISTENT_CHECKSUM, String.valueOf(checksum));
							LogDatabase.output("PersistentLogData", "Persistent data upload scheduled", false);
						}
					}
					catch (IOException e)
					{
						message = "Failed to write data to disk: " + dstFile.getPath();
						success = false;
					}
				}
				
				if(!success)
				{
					if(message != null)
					{
						LogDatabase.error("PersistentLogData", message);
					}
				}
				else
				{
					return true;
				}
			}

		}
		return false;
	}

	public static PersistentLogManager getInstance() { return INSTANCE; }

	/** Reload state. */
	public static void reset()
	{
		INSTANCE.loadAttempts = 0;
		INSTANCE.loaded = false;
		INSTANCE.uploadPending = false;
		INSTANCE.load();
	}

	/** Use this method to indicate to the manager you have processed
	 * the upload request
	 */
	public void clearUploadFlag()
	{
		uploadPending = false;
	}
}
