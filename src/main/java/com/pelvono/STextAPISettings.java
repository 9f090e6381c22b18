/*
 * Maps a 72-byte block of eighteen little-endian 32-bit integers. For four CAN channels it holds a
 * transmit id, a receive id and an options word each. A network enables word comes after channel
 * 2, and five reserved words come at the end. fromNative and toNative walk this same order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class STextAPISettings extends NativeStruct {

	public int can1_tx_id;
	public int can1_rx_id;
	public int can1_options;
	public int can2_tx_id;
	public int can2_rx_id;
	public int can2_options;
	/**
	 * In the layout this word sits between the channel 2 and channel 3 groups, not at the end.
	 */
	public int network_enables;
	public int can3_tx_id;
	public int can3_rx_id;
	public int can3_options;
	public int can4_tx_id;
	public int can4_rx_id;
	public int can4_options;
	/**
	 * Fixed at five entries because both loops index 0 to 4. A shorter array would throw
	 * ArrayIndexOutOfBoundsException there.
	 */
	public int[] reserved = new int[5];

	public STextAPISettings() {
		super(null);
	}

	STextAPISettings(ByteBuffer block) {
		super(block);
		pull();
	}

	@Override
	void fromNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		can1_tx_id = block.getInt();
		can1_rx_id = block.getInt();
		can1_options = block.getInt();
		can2_tx_id = block.getInt();
		can2_rx_id = block.getInt();
		can2_options = block.getInt();
		network_enables = block.getInt();
		can3_tx_id = block.getInt();
		can3_rx_id = block.getInt();
		can3_options = block.getInt();
		can4_tx_id = block.getInt();
		can4_rx_id = block.getInt();
		can4_options = block.getInt();
		for (int i = 0; i < 5; i++) {
			reserved[i] = block.getInt();
		}
	}

	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		block.putInt(can1_tx_id);
		block.putInt(can1_rx_id);
		block.putInt(can1_options);
		block.putInt(can2_tx_id);
		block.putInt(can2_rx_id);
		block.putInt(can2_options);
		block.putInt(network_enables);
		block.putInt(can3_tx_id);
		block.putInt(can3_rx_id);
		block.putInt(can3_options);
		block.putInt(can4_tx_id);
		block.putInt(can4_rx_id);
		block.putInt(can4_options);
		for (int i = 0; i < 5; i++) {
			block.putInt(reserved[i]);
		}
	}
}
