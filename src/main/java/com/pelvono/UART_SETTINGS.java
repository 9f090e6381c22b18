/*
 * Maps a 16-byte serial settings record: five little-endian words, flow_control, a reserved byte,
 * then the 4-byte options value. The read and write order defines the layout, not the declaration
 * order, so bOptions comes last in the buffer though it is declared first.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UART_SETTINGS extends NativeStruct {

	public int bOptions;
	public char Baudrate; /*==WORD*/
	public char spbrg; /*==WORD*/
	public char brgh; /*==WORD*/
	public char parity; /*==WORD*/
	public char stop_bits; /*==WORD*/
	public byte flow_control;
	/**
	 * Private; holds the byte that was read so the write puts the same value back.
	 */
	private byte reserved_1;

	public UART_SETTINGS() {
		super(null);
	}

	UART_SETTINGS(ByteBuffer block) {
		super(block);
		pull();
	}

	@Override
	void fromNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		this.Baudrate = block.getChar();
		this.spbrg = block.getChar();
		this.brgh = block.getChar();
		this.parity = block.getChar();
		this.stop_bits = block.getChar();
		this.flow_control = block.get();
		this.reserved_1 = block.get();
		this.bOptions = block.getInt();
	}

	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		block.putChar(this.Baudrate);
		block.putChar(this.spbrg);
		block.putChar(this.brgh);
		block.putChar(this.parity);
		block.putChar(this.stop_bits);
		block.put(this.flow_control);
		block.put(this.reserved_1);
		block.putInt(this.bOptions);	
	}
}
