/*
 * Maps a 6-byte time record of seconds, minutes, hour, day, month and year, one signed byte each,
 * in that order.
 */
package com.pelvono;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class icsSpyTime extends NativeStruct {
	public byte sec;   
	public byte min;          
	public byte hour;    
	public byte day;    
	public byte month;   
	public byte year;   

	public icsSpyTime(){
		super(null);
	}
	/**
	 * Links the buffer without reading it, so the fields stay zero until pull is called.
	 */
	icsSpyTime(ByteBuffer block){
		super(block);
	}
	
	@Override
	void fromNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		this.sec = block.get();
		this.min = block.get();
		this.hour = block.get();
		this.day = block.get();
		this.month = block.get();
		this.year = block.get();
	}

	@Override
	void toNative(ByteBuffer block) {
		block.order(ByteOrder.LITTLE_ENDIAN);
		block.put(this.sec);
		block.put(this.min);
		block.put(this.hour);
		block.put(this.day);
		block.put(this.month);
		block.put(this.year);
	}
}
