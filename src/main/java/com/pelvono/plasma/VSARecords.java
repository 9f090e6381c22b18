/*
 * Decodes a stream of fixed-size binary records into typed Java objects. Each record is a
 * big-endian 16-bit type code followed by a 30-byte body. Factory.nextRecord reads the type code,
 * picks the subclass whose RECORD_TYPE matches, and hands the stream to that subclass's
 * setFromStream, which fills its public fields in wire order. Unknown codes become Generic records
 * that keep the raw bytes, so the stream stays aligned on record boundaries. Callers call
 * nextRecord repeatedly on one DataInputStream; each call consumes exactly 32 bytes or throws.
 */
package com.pelvono.plasma;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class VSARecords {
	/**
	 * A number held as two 32-bit signed ints. Every record that contains it reads FractionPart
	 * first and WholePart second, so swapping the two assignments would mix up the halves.
	 */
	public final static class FixedPointValue {
		public int FractionPart;
		public int WholePart;
	};
	/**
	 * Base of every record. setFromStream must set RecordType and then consume exactly 30 bytes,
	 * because nextRecord has already read the 2-byte type and the next call expects to start on
	 * the following record.
	 */
	public abstract static class VSARecord {
        public short RecordType;
        public abstract void setFromStream(short iRecordType, DataInputStream data) throws IOException;
	};
	public static class Generic extends VSARecord {
		/**
		 * Holds the unparsed body of a record whose type code matched no case, so the stream still
		 * advances by 30 bytes.
		 */
		public final byte[] Record = new byte[30];
		@Override
		public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
			RecordType = iRecordType;
			data.readFully(Record);
		}
	}
	public static class Factory {
        /**
         * Reads one record, starting with the 2-byte type. Every branch, including default,
         * assigns result, so it is never null when setFromStream runs. If the stream ends before
         * or inside a record, the EOFException from DataInputStream propagates and the half-filled
         * object is dropped.
         */
        public static VSARecord nextRecord(DataInputStream data) throws IOException {
        	VSARecord result = null;
        	short recordType = data.readShort();
        	// Switching on a short works because each RECORD_TYPE is a static final short with a
        	// constant initializer. A new subclass needs a case here; without one, its records are
        	// decoded as Generic.
        	switch (recordType) {
                case ReadData.RECORD_TYPE :
                    result = new ReadData();
                    break;
                case DeviceInfo.RECORD_TYPE :
                    result = new DeviceInfo();
                    break;
                case Event.RECORD_TYPE :
                    result = new Event();
                    break;
                case AppError.RECORD_TYPE  :
                    result = new AppError();
                    break;
                case LogData.RECORD_TYPE  :
                    result = new LogData();
                    break;
                case Debug1.RECORD_TYPE :
                    result = new Debug1();
                    break;
                case TriggerBuffer.RECORD_TYPE   :
                    result = new TriggerBuffer();
                    break;
                case PersistantFileStart.RECORD_TYPE   :
                    result = new PersistantFileStart();
                    break;
                case PersistantFileName.RECORD_TYPE   :
                    result = new PersistantFileName();
                    break;
                case PersistantFileData.RECORD_TYPE   :
                    result = new PersistantFileData();
                    break;
                case Debug2.RECORD_TYPE   :
                    result = new Debug2();
                    break;
                case Buffer.RECORD_TYPE   :
                    result = new Buffer();
                    break;
                case Message.RECORD_TYPE   :
                    result = new Message();
                    break;
                default:
                    result = new Generic();
                    break;
        	}
            // The type code is passed in rather than re-read, since the stream is already
            // positioned past it.
            result.setFromStream(recordType, data);
            return result;
        }
    }

    public static class Debug1 extends VSARecord {
        /**
         * Body layout: four sector ints (16), two bytes and a short (4), the timestamp (8) and the
         * checksum (2), 30 bytes in total.
         */
        public final static  short RECORD_TYPE = (short) -22010;
        public final int[] SavedSectors = new int[4];
        public byte Error;
        public byte  Reserved1;
        public short   Reserved2;
        public long TimeStamp25uS;
        public short ChkSum;
        @Override
        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            for (int i = 0; i < 4; ++i)
                SavedSectors[i] = data.readInt();
            Error = data.readByte();
            Reserved1 = data.readByte();
            Reserved2 = data.readShort();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
        }
    }

    public static class Debug2 extends VSARecord {
        public final static  short RECORD_TYPE = (short) -22009;
        public int CurrentSector;
        public final short[] Reserved = new short[6];
        public int LastSector;
        public long TimeStamp25uS;
        public short ChkSum;

        @Override
        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            // LastSector is read before CurrentSector. Only this read order matters here, not the
            // order in which the fields are declared. Body: 4+4+6*2+8+2 = 30 bytes.
            LastSector = data.readInt();
            CurrentSector = data.readInt();
            for (int i = 0; i < 6; ++i)
                Reserved[i] = data.readShort();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
        }
    }

    public static class Buffer extends VSARecord {
        public final static  short RECORD_TYPE = (short) -22008;
        public byte[] TroubleSramCount = new byte[4];
        public int[] TroubleSectors = new int[4];
        public long TimeStamp25uS;
        public short ChkSum;

        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
        	RecordType = iRecordType;
            // readFully fills all 4 bytes or throws, whereas read may return fewer. With the four
            // sector ints that follow, the body is 4+16+8+2 = 30 bytes.
            data.readFully(TroubleSramCount);
            for (int i = 0; i < 4; ++i)
                TroubleSectors[i] = data.readInt();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
        }
    }

    public static class DeviceInfo extends VSARecord {
        public final static short RECORD_TYPE = (short) -22007;
        public int SerialNo;
        public short FirmwareVers;
        public short ManufactureRev;
        public short BootloaderVers;
        public short    Res1;
        public short    Res2;
        public short    Res3;
        public byte HardwareID;
        public byte    Res4;
        public byte    Res5;
        public byte    Res6;
        public long TimeStamp25uS;
        public short ChkSum;

        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            // Body: the serial int (4), six shorts (12), four bytes (4), the timestamp (8) and the
            // checksum (2), 30 bytes.
            SerialNo = data.readInt();
            FirmwareVers = data.readShort();
            ManufactureRev = data.readShort();
            BootloaderVers = data.readShort();
            Res1 = data.readShort();
            Res2 = data.readShort();
            Res3 = data.readShort();
            HardwareID = data.readByte();
            Res4 = data.readByte();
            Res5 = data.readByte();
            Res6 = data.readByte();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
        }
    }

    public static class Message extends VSARecord {
        public final static  short RECORD_TYPE = (short) -22015;
        public short FunctionBlockBitField;
        public short CxTRB0SID;
        public short CxTRB0EID;
        public short CxTRB0DLC;
        public final byte[] CxTRB0DATA = new byte[8];
        public short CxTRB0STAT;
        public long TimeStamp25uS;
        public short ChkSum;

        @Override
        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            FunctionBlockBitField = data.readShort();
            CxTRB0SID = data.readShort();
            CxTRB0EID = data.readShort();
            CxTRB0DLC = data.readShort();
            // The 8 data bytes are copied in the order they arrive, with no reordering. With the
            // four shorts before them and the status, timestamp, checksum and 2 padding bytes
            // after, the body is 8+8+2+8+2+2 = 30.
            data.readFully(CxTRB0DATA);
            CxTRB0STAT = data.readShort();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
            data.readFully(new byte[2]); // padding
        }
    }; // 30 size

    public static class LogData extends VSARecord {
        public final static  short RECORD_TYPE = (short) -22014;
        public short LogDataConstantIndex;
        public short LogDataBitfield;
        public long TimeStamp25uS;
        public final FixedPointValue[] Samples = new FixedPointValue[2];
        public short ChkSum;

        @Override
        public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            LogDataConstantIndex = data.readShort();
            LogDataBitfield = data.readShort();
            // Body: two shorts (4), the timestamp (8), two 8-byte samples (16) and the checksum
            // (2), 30 bytes.
            TimeStamp25uS = data.readLong();
            for (int i = 0; i < 2; ++i)
            {
                // A new FixedPointValue is created for each sample because the final array starts
                // with null entries.
                Samples[i] = new FixedPointValue();
                Samples[i].FractionPart = data.readInt();
                Samples[i].WholePart = data.readInt();
            }
            ChkSum = data.readShort();
        }
    }

    /**
     * Uses the AbstractEvent layout; only its type constant tells it apart from Event.
     */
    public static class AppError  extends AbstractEvent {
        public final static  short RECORD_TYPE = (short) -22011;
    }
    public static class Event  extends AbstractEvent {
        public final static  short RECORD_TYPE = (short) -22013;
    }
    /**
     * Layout shared by AppError and Event: 14 bytes of fields followed by 16 discarded bytes,
     * making up the 30-byte body.
     */
    abstract static class AbstractEvent extends VSARecord {
        public short EventType;
        public short EventData;
        public long TimeStamp25uS;
        public short ChkSum;

		@Override
		public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
            EventType = data.readShort();
            EventData = data.readShort();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
            // Reading into a throwaway array advances the stream; readFully throws EOFException if
            // fewer than 16 bytes remain.
            data.readFully(new byte[16]);
		}
    }

    public static class TriggerBuffer extends VSARecord {
        public final static  short RECORD_TYPE = (short) -22012;
        public short RecordFlags;
        public short PartitionBitField;
        public long TimeStamp25uS;
        public short ChkSum;

    	@Override
    	public void setFromStream(short iRecordType, DataInputStream data)	throws IOException {
    		RecordType = iRecordType;
            RecordFlags = data.readShort();
            PartitionBitField = data.readShort();
            TimeStamp25uS = data.readLong();
            ChkSum = data.readShort();
            // Same 14-byte prefix shape as AbstractEvent, with the remaining 16 bytes discarded to
            // reach 30.
            data.readFully(new byte[16]);
		}
    }
    public static class ReadData extends VSARecord {
        /**
         * 21763 fits in a short, so this constant assignment needs no cast.
         */
        public final static  short RECORD_TYPE = 21763;
        public final FixedPointValue[] Samples = new FixedPointValue[3];
        public short ChkSum;

		@Override
		public void setFromStream(short iRecordType, DataInputStream data) throws IOException {
            RecordType = iRecordType;
			for (int i = 0; i < 3; ++i)
    		{
    			Samples[i] = new FixedPointValue();
                Samples[i].FractionPart = data.readInt();
                Samples[i].WholePart = data.readInt();
    		}
            ChkSum = data.readShort();
            // The three 8-byte samples and the checksum take 26 bytes; the last 4 are skipped to
            // complete the 30-byte body.
            data.readFully(new byte[4]);
		}
    }

    public static class PersistantFileStart extends VSARecord {
        public final static  short RECORD_TYPE = 21764;
        public short FileSizeHigh;
        public short FileSizeMidHigh;
        public short FileSizeMidLow;
        public short    FileSizeLow;
        public short    FileNameSize;

		@Override
		public void setFromStream(short iRecordType, DataInputStream data)	throws IOException {
            RecordType = iRecordType;
            // The five shorts take 10 bytes, and the 20 bytes after them are discarded. Each part
            // is signed, so 0x8000 in one part reads back as -32768; combining the parts into one
            // size needs each masked with 0xFFFF.
            FileSizeHigh = data.readShort();
            FileSizeMidHigh = data.readShort();
            FileSizeMidLow = data.readShort();
            FileSizeLow = data.readShort();
            FileNameSize = data.readShort();
            data.readFully(new byte[20]);
		}
    }
    
    public static class PersistantFileName extends VSARecord {
        public final static  short RECORD_TYPE = 21765;
        public final char[] FileName = new char[15];

		@Override
		public void setFromStream(short iRecordType, DataInputStream data)	throws IOException {
            RecordType = iRecordType;
            // Each readChar takes two big-endian bytes as one UTF-16 unit, so 15 characters fill
            // the 30-byte body. No terminator is checked, so all 15 positions hold whatever the
            // record contains.
            for (int i = 0; i < FileName.length; ++i) {
            	FileName[i] = data.readChar();
            }
		}
    }
    
    public static class PersistantFileData extends VSARecord {
        public final static  short RECORD_TYPE = 21766;
        public final byte[] Data = new byte[30];

		@Override
		public void setFromStream(short iRecordType, DataInputStream data)	throws IOException {
            RecordType = iRecordType;
            // All 30 body bytes are kept raw, as in Generic; nothing here decides which of them
            // are meaningful.
            data.readFully(Data);
		}
    }
}
