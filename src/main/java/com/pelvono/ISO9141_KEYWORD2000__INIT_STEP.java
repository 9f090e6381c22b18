/*
 * Maps a record of three 16-bit little-endian values to and from a native buffer. The three chars
 * are read and written in the same fixed order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ISO9141_KEYWORD2000__INIT_STEP extends NativeStruct {
	public char time_500us;
	public char k;
	public char l;
	
	public ISO9141_KEYWORD2000__INIT_STEP() {
		super(null);
	}
	
	ISO9141_KEYWORD2000__INIT_STEP(ByteBuffer buf) {
		super(buf);
		pull();
	}
	
	/**
	 * Relative getChar calls advance the buffer position by 6 bytes in total, so a caller can read
	 * the next struct straight after this one.
	 */
	@Override
	void fromNative(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		time_500us = buf.getChar();
		k = buf.getChar();
		l = buf.getChar();
	}
	
	@Override
	void toNative(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putChar(time_500us);
		buf.putChar(k);
		buf.putChar(l);
	}
}
