/*
 * Maps a 4-byte gateway record: a 2-byte little-endian network id followed by two single bytes,
 * read and written in that order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SNeoMostGatewaySettings extends NativeStruct {
	public char netId;
	public byte zero0;
	public byte options;

	public SNeoMostGatewaySettings() {
		super(null);
	}

	SNeoMostGatewaySettings(ByteBuffer block) {
		super(block);
		// Fills the fields from the linked buffer before the constructor returns.
		pull();
	}

	@Override
	void fromNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		netId = block.getChar();
		zero0 = block.get();
		options = block.get();
	}

	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		block.putChar(netId);
		block.put(zero0);
		block.put(options);
	}
}
