/*
 * Maps LIN bus settings to and from a little-endian native layout of one int, one 16-bit value and
 * four bytes. It also converts between a baud rate and the 16-bit divider stored in spbrg.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LIN_SETTINGS extends NativeStruct {
	public int Baudrate;
	public char spbrg;
	public byte brgh;
	public byte numBitsDelay;
	public byte MasterResistor;
	public byte Mode;

	public LIN_SETTINGS() {
		super(null);
	}
	
	LIN_SETTINGS(ByteBuffer buf) {
		super(buf);
		pull();
	}

	@Override
	void fromNative(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		Baudrate = buf.getInt();
		spbrg = buf.getChar();
		brgh = buf.get();
		numBitsDelay = buf.get();
		MasterResistor = buf.get();
		Mode = buf.get();
	}

	@Override
	void toNative(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(Baudrate);
		buf.putChar(spbrg);
		buf.put(brgh);
		buf.put(numBitsDelay);
		buf.put(MasterResistor);
		buf.put(Mode);
	}
	
	/**
	 * The divider is a char, so spbrg + 1 is at least 1; for example spbrg 9 with highSpeed gives
	 * 10000000 / 10 = 1000000.
	 */
	public static int calculateBaud(char spbrg, boolean highSpeed) {
		try {
			if(highSpeed)
				return 10000000 / (spbrg + 1);
			return 2500000 / (spbrg + 1);
		} catch (Throwable t) {
			return 0;
		}
	}
	
	/**
	 * 40000000 / 1000000 = 40, divided by 4 for high speed gives 10, minus 1 gives 9. A baud of 0
	 * throws ArithmeticException, and a negative intermediate result is negated.
	 */
	public static char calculateSPBRG(int baud, boolean highSpeed) {
		int div = 40000000 / baud;
		int ret = highSpeed ? div/4 : div/16;
		ret--;
		return (char)(ret >= 0 ? ret : -ret);
	}
}
