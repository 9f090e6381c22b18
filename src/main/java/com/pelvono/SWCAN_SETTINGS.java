/*
 * Extends the CAN settings mapping with a word-sized auto-switch value and a trailing reserved
 * byte, 14 bytes in all. The layout is eight single bytes, the BRP word, the auto-switch word,
 * auto_baud and the reserved byte. Both directions are overridden in full without calling the
 * parent's versions, so the inherited fields are decoded here in this layout.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SWCAN_SETTINGS extends CAN_SETTINGS {

	public char high_speed_auto_switch; /*==WORD*/
	/**
	 * Private, and kept so toNative writes back the same byte fromNative read.
	 */
	private byte RESERVED;

	public SWCAN_SETTINGS() {
		super(null);
	}

	SWCAN_SETTINGS(ByteBuffer block) {
		super(block);
		pull();
	}

	@Override
	void fromNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		
		this.Mode = block.get();
		this.SetBaudrate = block.get();
		this.Baudrate = block.get();
		this.transceiver_mode = block.get();
		this.TqSeg1 = block.get();
		this.TqSeg2 = block.get();
		this.TqProp = block.get();
		this.TqSync = block.get();
		this.BRP = block.getChar();
		this.high_speed_auto_switch = block.getChar();
		this.auto_baud = block.get();
		this.RESERVED = block.get();
	}

	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
	  
		block.put(this.Mode);
		block.put(this.SetBaudrate);
		block.put(this.Baudrate);
		block.put(this.transceiver_mode);
		block.put(this.TqSeg1);
		block.put(this.TqSeg2);
		block.put(this.TqProp);
		block.put(this.TqSync);
		block.putChar(this.BRP);
		block.putChar(this.high_speed_auto_switch);
		block.put(this.auto_baud);
		block.put(this.RESERVED);
	}
}
