/*
 * Message type with no fields of its own. fromAbstract builds one by copying the status, time, id,
 * header and payload fields of any message. A viewer over shared native memory can this way be
 * turned into a separate value that later buffer reads do not change.
 */
package com.pelvono;

	// derived from abstract message

public class icsSpyMessage extends AbstractMessage {

	public static icsSpyMessage fromAbstract(AbstractMessage msg) {
		icsSpyMessage result = new icsSpyMessage();
		result.StatusBitField    = msg.StatusBitField;
		result.StatusBitField2   = msg.StatusBitField2;
		result.TimeHardware      = msg.TimeHardware;
		result.TimeHardware2     = msg.TimeHardware2;
		result.TimeSystem        = msg.TimeSystem;
		result.TimeSystem2       = msg.TimeSystem2;
		result.TimeStampHardwareID = msg.TimeStampHardwareID;
		result.TimeStampSystemID = msg.TimeStampSystemID;
		result.NetworkID         = msg.NetworkID;
		result.NodeID            = msg.NodeID;
		result.Protocol          = msg.Protocol;
		result.MessagePieceID    = msg.MessagePieceID;
		result.ExtraDataPtrEnabled = msg.ExtraDataPtrEnabled;
		result.NumberBytesHeader = msg.NumberBytesHeader;
		result.NumberBytesData   = msg.NumberBytesData;
		result.DescriptionID     = msg.DescriptionID;
		result.ArbIDOrHeader     = msg.ArbIDOrHeader;
		// Copies the first eight entries of Data and AckBytes element by element into result's
		// arrays, so later changes to msg's arrays do not show in result. Both arrays must hold at
		// least eight entries.
		for (int i = 0; i < 8; ++i) {
			result.Data[i] = msg.Data[i];
			result.AckBytes[i] = msg.AckBytes[i];
		}
		result.ExtraDataPtr = msg.ExtraDataPtr;
		result.MiscData = msg.MiscData;
		return result;
	}
	
}
