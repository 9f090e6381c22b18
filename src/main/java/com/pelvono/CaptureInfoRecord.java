/*
 * Plain holder for a capture's start sector, end sector and flags.
 */
package com.pelvono;

public class CaptureInfoRecord {
	public int endSector;
	public int startSector;
	public short flags;

	public CaptureInfoRecord(CoreMiniWiVICaptureInfo si) {
	}
}
