/*
 * Wraps a natively allocated, little-endian block of fixed-size message records. A shared Viewer
 * reads or writes one record at a time by moving the buffer position to idx * stride. The native
 * pointer is released once, in finalize.
 */
package com.pelvono;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PASSTHRU_MSGBuffer {
	/**
	 * Byte size of one native message record; record idx starts at idx * stride.
	 */
	private static final int stride = 4152;
	
	public static class BufferViewer extends AbstractPASSTHRU_MSG {
		final PASSTHRU_MSGBuffer owner;
		public BufferViewer(final PASSTHRU_MSGBuffer b) {
			owner = b;
		}
		
		public PASSTHRU_MSG asPASSTHRU_MSG() {
			return PASSTHRU_MSG.fromAbstract(this);
		}
		/**
		 * An index at or past size is silently ignored; a negative index makes position() throw
		 * IllegalArgumentException.
		 */
		public void setItem(int idx) {
			if(idx >= owner.size) {
				return;
			}
			
			((Buffer) owner.nativeMemory).position(idx * stride);
			this.toNative(owner.nativeMemory);
		}
		public void setFromItem(int idx) {
			if(idx >= owner.size) {
				return;
			}
			
			((Buffer) owner.nativeMemory).position(idx * stride);
			this.fromNative(owner.nativeMemory);
		}
	}
	/**
	 * One Viewer per buffer, so its fields are overwritten by each setFromItem and shared by all
	 * users of this buffer.
	 */
	public final BufferViewer Viewer = new BufferViewer(this);
	
	final ByteBuffer nativeMemory;
	int size = 0;
	private int pointer = 0;
	PASSTHRU_MSGBuffer(ByteBuffer messages, int num, int pointer) {
		nativeMemory = messages;
		this.size = num;
		this.pointer = pointer;
		
		nativeMemory.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) nativeMemory).position(0);
	}
	
	/**
	 * Returns null for zero or negative sizes instead of asking the native side.
	 */
	public static PASSTHRU_MSGBuffer allocate(int size) {
		return (size > 0) ? J2534.allocateMessageBuffer(size) : null;
	}
	
	@Override
	public void finalize() {
		// Zeroing pointer after the native free means a second finalize call will not free the
		// memory again.
		if(pointer != 0) {
			J2534.freeMessageBuffer(this);
		}
		pointer = 0;
	}
	
	int getPointer() {
		return pointer;
	}
	public int getSize() {
		return size;
	}
	
	/**
	 * Writes item at record idx; the same bounds rule as BufferViewer.setItem applies.
	 */
	public void setItem(int idx, AbstractPASSTHRU_MSG item) {
		if(idx >= size) {
			return;
		}
		
		((Buffer) nativeMemory).position(idx * stride);
		item.toNative(nativeMemory);
	}
}
