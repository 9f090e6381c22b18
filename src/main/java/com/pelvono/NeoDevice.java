/*
 * Reads a device descriptor of five little-endian ints from native memory into public fields; this
 * struct can only be read, not written back.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NeoDevice extends NativeStruct {
	public int DeviceType;
	public int Handle;
	public int NumberOfClients;
	public int ID;
	public int MaxAllowedClients;
	
	public NeoDevice() {
		super(null);
	}
	
	NeoDevice(ByteBuffer buf) {
		super(buf);
		pull();
	}
	
	@Override
	void fromNative(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		DeviceType = buf.getInt();
		Handle = buf.getInt();
		NumberOfClients = buf.getInt();
		ID = buf.getInt();
		MaxAllowedClients = buf.getInt();
	}
	
	/**
	 * Any attempt to write this struct back throws, so it flows only from native memory to Java.
	 */
	@Override
	void toNative(ByteBuffer buf) {
		throw new UnsupportedOperationException();
	}
}
