/*
 * Builds a standalone message from any AbstractPASSTHRU_MSG by copying its header fields and data
 * bytes.
 */
package com.pelvono;

public class PASSTHRU_MSG extends AbstractPASSTHRU_MSG {
	
	public static PASSTHRU_MSG fromAbstract(AbstractPASSTHRU_MSG m) {
		PASSTHRU_MSG ret = new PASSTHRU_MSG();
		ret.ProtocolID = m.ProtocolID;
		ret.RxStatus = m.RxStatus;
		ret.TxFlags = m.TxFlags;
		ret.Timestamp = m.Timestamp;
		ret.DataSize = m.DataSize;
		ret.ExtraDataIndex = m.ExtraDataIndex;
		// Copies a fixed 4128 bytes, so both Data arrays must be at least that long.
		System.arraycopy(m.Data, 0, ret.Data, 0, 4128);
		return ret;
	}
}
