/*
 * Base for Java objects that mirror a native memory block. Subclasses decode and encode their
 * fields in a fixed order, and pull or push rewinds a linked buffer to 0 before doing that.
 */
package com.pelvono;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// native struct mapping

abstract class NativeStruct {
	protected final ByteBuffer unmanaged;

	NativeStruct(ByteBuffer unmanaged) {
		this.unmanaged = unmanaged;
	}

	/**
	 * A struct built with a null buffer is unlinked, so pull and push return without touching
	 * anything.
	 */
	boolean isLinked() {
		return this.unmanaged != null;
	}

	abstract void fromNative(ByteBuffer block);

	abstract void toNative(ByteBuffer block);

	void pull() {
		if (this.isLinked()) {
			((Buffer) this.unmanaged).position(0);
			this.fromNative(this.unmanaged);
		}
	}

	void push() {
		if (this.isLinked()) {
			((Buffer) this.unmanaged).position(0);
			this.toNative(this.unmanaged);
		}
	}
}
