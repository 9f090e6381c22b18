/*
 * Wraps a native parameter serializer as a Linkable, forwarding each getter and setter to the
 * matching libvspy call on the held pointer m_This. Booleans travel as native ints, 1 for true and
 * 0 for false. cicsString arguments are passed as their own native pointers. Nothing is stored on
 * the Java side, so every read goes back to native state.
 */
package com.pelvono.vspy;

public class CCoreMiniParameterSerializer extends Linkable {
	public static final String MIME_TYPE_TAIL = CCoreMiniParameterSerializer.class.getSimpleName();
	static {
		registerType(MIME_TYPE_TAIL, CCoreMiniParameterSerializer.class);
	}
	
	/**
	 * Resolves to Linkable(int, String, boolean), so uri becomes this node's name and
	 * canAccessOwnership becomes its top-level marker. CoreLibObject's ownership flag stays false,
	 * and a true flag makes buildUri emit a one-segment path made of the name.
	 */
	public CCoreMiniParameterSerializer(int ptr, String uri, boolean canAccessOwnership)
	{
		super(ptr,uri,canAccessOwnership);
	}
	
	@Override
	public String getMimeTypeTail() {
		return MIME_TYPE_TAIL;
	}

	/**
	 * filePath must not be null: calling getPtr on null throws NullPointerException before any
	 * native call is made.
	 */
	public void addUserFilePath(cicsString filePath) {
		libvspy.clCCoreMiniParameterSerializerAddUserFilePath(m_This, filePath.getPtr());
	}

	public int getMaxValuesPerLine() {
		return libvspy.clCCoreMiniParameterSerializerGetMaxValuesPerFileLine(m_This);
	}

	public int getNumRecordsPersistentLogData() {
		return libvspy.clCCoreMiniParameterSerializerGetNumRecordsPersistentLogdata(m_This);
	}

	public int getOptimization() {
		return libvspy.clCCoreMiniParameterSerializerGetOptimization(m_This);
	}

	public int getOverrideNumberOfDivisions() {
		return libvspy.clCCoreMiniParameterSerializerGetOverrideNumberOfDivisions(m_This);
	}

	public int getSDCardNumDivisions() {
		return libvspy.clCCoreMiniParameterSerializerGetSDCardNumDivsions(m_This);
	}

	public int getSDCardSizeType() {
		return libvspy.clCCoreMiniParameterSerializerGetSDCardSizeType(m_This);
	}

	public boolean getSleepWithUSBEnable() {
		// Any nonzero native value reads as true, not just 1.
		return libvspy.clCCoreMiniParameterSerializerGetSleepWithUsbEnable(m_This) != 0;
	}

	public void removeAllUserFilePaths() {
		libvspy.clCCoreMiniParameterSerializerRemoveAllUserFilePaths(m_This);
	}

	public void removeUserFilePath(cicsString filePath) {
		libvspy.clCCoreMiniParameterSerializerRemoveUserFilePath(m_This, filePath.getPtr());
	}

	public void setMaxValuesPerLine(int value) {
		libvspy.clCCoreMiniParameterSerializerSetMaxValuesPerFileLine(m_This, value);
	}

	public void setNumRecordsPersistentLogData(int numRecordsPersistentLogData) {
		libvspy.clCCoreMiniParameterSerializerSetNumRecordsPersistentLogdata(m_This, numRecordsPersistentLogData);
	}

	public void setOptimization(int value) {
		libvspy.clCCoreMiniParameterSerializerSetOptimization(m_This, value);
	}

	public void setOverrideNumberOfDivisions(int value) {
		libvspy.clCCoreMiniParameterSerializerSetOverrideNumberOfDivisions(m_This, value);
	}

	public void setReservedMemJ1939(int value) {
		libvspy.clCCoreMiniParameterSerializerSetReservedMemJ1939(m_This, value);
	}

	public void setSDCardNumDivisions(int value) {
		libvspy.clCCoreMiniParameterSerializerSetSDCardNumDivsions(m_This, value);
	}

	/**
	 * The int parameter goes straight to the native partition-linkage setter with no conversion.
	 */
	public void setSDCardPartitionLinkable(int numDivisions) {
		libvspy.clCCoreMiniParameterSerializerSetSDCardPartitionLinkage(m_This, numDivisions);
	}

	public void setSDCardSizeType(int value) {
		libvspy.clCCoreMiniParameterSerializerSetSDCardSizeType(m_This, value);
	}

	public void setSleepWithUSBEnable(boolean value) {
		// The boolean is encoded as 1 or 0 because the native setter takes an int.
		libvspy.clCCoreMiniParameterSerializerSetSleepWithUsbEnable(m_This, value ? 1 : 0);
	}

	public void setUserFilesEnable(boolean value) {
		libvspy.clCCoreMiniParameterSerializerSetUserFilesEnable(m_This, value ? 1 : 0);
	}
}
