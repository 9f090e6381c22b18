/*
 * Wraps a native block of 64-byte message records together with its native pointer and record
 * count. BufferViewer decodes or encodes one record at a time by moving the shared buffer position
 * to index times 64. setItem writes any message into a slot the same way. On finalization the
 * wrapper is handed to libicsneo.freeMessageBuffer while the pointer is nonzero.
 */
package com.pelvono;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class icsSpyMessageBuffer {
	
	/**
	 * For example, index 3 starts at byte 3 * 64 = 192.
	 */
	private static final int stride = 64;
	
	final ByteBuffer nativeMemory;
	
	public class BufferViewer extends AbstractMessage {
		
		public void setFromItem(int index) {
			// An index at or past size returns with no change to the viewer's fields.
			if(index >= icsSpyMessageBuffer.this.size) return;
			((Buffer) icsSpyMessageBuffer.this.nativeMemory).position(index * stride);
			fromNative(icsSpyMessageBuffer.this.nativeMemory);
		}
		
		public void setItem(int index) {
			if(index >= icsSpyMessageBuffer.this.size) return;
			((Buffer) icsSpyMessageBuffer.this.nativeMemory).position(index * stride);
			toNative(icsSpyMessageBuffer.this.nativeMemory);
		}
		
		public icsSpyMessage asicsSpyMessage() {
			return icsSpyMessage.fromAbstract(this);
		}
	}
	
	public final BufferViewer Viewer = new BufferViewer();
	
	/**
	 * Zero means there is nothing to free. finalize resets it after freeing, so the free call runs
	 * at most once.
	 */
	private int pointer = 0;
	int size;
	
	icsSpyMessageBuffer(ByteBuffer nativeMemoryInfo, int size, int pointer) {
		this.nativeMemory = nativeMemoryInfo;
		this.size = size;
		this.pointer = pointer;
		nativeMemory.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) nativeMemory).position(0);
	}
	
	public static icsSpyMessageBuffer allocate(int count) {
		return count > 0 ? libicsneo.allocateMessageBuffer(count) : null;
	}
	
	@Override
	public void finalize() {
		if (pointer != 0)
			libicsneo.freeMessageBuffer(this);
		this.pointer = 0;
	}
	
	int getPointer() {
		return this.pointer;
	}

	public int getSize() {
		return size;
	}
	
	public void setItem(int index, AbstractMessage msg) {
		if(index >= size) return;
		((Buffer) nativeMemory).position(index * stride);
		msg.toNative(nativeMemory);
	}
}
