/*
 * Collects the four int fields of a Range and tracks which ones have been set in a bit mask:
 * minimum is bit 1, maximum 2, step 4 and count 8. Each setter sets its bit and each clear method
 * drops it and zeroes the value. buildPartial copies the values and the mask into a new Range.
 * mergeFrom reads the other message's presence through its has methods. Reflective field access
 * goes through the accessor table that MessagesProto shares with Range.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Builder of Range. The callers' setters name what the four fields carry: pre/post events go in
 * minimum, when-true events in maximum, sleep events in step and files in count.
 */
public final class RangeBuilder
        extends GeneratedMessageV3.Builder<RangeBuilder>
        implements RangeOrBuilder {
    /**
     * Presence mask; buildPartial carries it into the built Range, so presence survives the build.
     */
    private int bitField0;
    private int minimum;
    private int maximum;
    private int step;
    private int count;

    /**
     * Neither argument is read.
     */
    RangeBuilder(Object parent, MessagesDescriptorAssigner unused) {
    }

    /**
     * Returns a fresh builder with every field at 0 and no presence bit set.
     */
    static RangeBuilder access$200() {
        return new RangeBuilder(null, null);
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        GeneratedMessageV3.FieldAccessorTable v1 = MessagesProto.rangeAccessorTable;
        // The first call binds the shared table's field names to the getters and setters of Range
        // and this builder by reflection; later calls return at once.
        v1.ensureFieldAccessorsInitialized(Range.class, RangeBuilder.class);
        return v1;
    }

    @Override
    public Range getDefaultInstanceForType() {
        return Range.getDefaultInstance();
    }

    @Override
    public Range build() {
        // Range has no required field, so the partial message is already complete.
        return this.buildPartial();
    }

    @Override
    public Range buildPartial() {
        // Fields are copied by value, so later changes to this builder do not reach the returned
        // Range.
        Range result = new Range(this, null);
        result.minimum = this.minimum;
        result.maximum = this.maximum;
        result.step = this.step;
        result.count = this.count;
        // Copying the mask keeps a field set to 0 present and a never-set field absent, although
        // both hold 0.
        result.bitField0 = this.bitField0;
        return result;
    }

    /**
     * Only fields present in other overwrite this builder. For example, merging a Range with just
     * count 5 into a builder holding minimum 2 gives minimum 2 and count 5.
     */
    public RangeBuilder mergeFrom(Range other) {
        if (other.hasMinimum()) {
            this.setMinimum(other.getMinimum());
        }
        if (other.hasMaximum()) {
            this.setMaximum(other.getMaximum());
        }
        if (other.hasStep()) {
            this.setStep(other.getStep());
        }
        if (other.hasCount()) {
            this.setCount(other.getCount());
        }
        // Unknown fields are merged into the ones already held, not replaced.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    /**
     * Forwards to setMinimum, so bit 1 is set as well.
     */
    public RangeBuilder setPrePostCount(int value) {
        return this.setMinimum(value);
    }

    public RangeBuilder setWhenTrueCount(int value) {
        return this.setMaximum(value);
    }

    public RangeBuilder setSleepCount(int value) {
        return this.setStep(value);
    }

    public RangeBuilder setFileCount(int value) {
        return this.setCount(value);
    }

    public boolean hasMinimum() {
        // getMinimum returns 0 both when unset and when set to 0; this bit tells the two apart.
        return (this.bitField0 & 1) == 1;
    }

    public int getMinimum() {
        return this.minimum;
    }

    public RangeBuilder setMinimum(int value) {
        this.bitField0 |= 1;
        this.minimum = value;
        return this;
    }

    /**
     * After clearing, a later build reports the field absent with value 0.
     */
    public RangeBuilder clearMinimum() {
        this.bitField0 &= ~1;
        this.minimum = 0;
        return this;
    }

    public boolean hasMaximum() {
        return (this.bitField0 & 2) == 2;
    }

    public int getMaximum() {
        return this.maximum;
    }

    public RangeBuilder setMaximum(int value) {
        this.bitField0 |= 2;
        this.maximum = value;
        return this;
    }

    public RangeBuilder clearMaximum() {
        this.bitField0 &= ~2;
        this.maximum = 0;
        return this;
    }

    public boolean hasStep() {
        return (this.bitField0 & 4) == 4;
    }

    public int getStep() {
        return this.step;
    }

    public RangeBuilder setStep(int value) {
        this.bitField0 |= 4;
        this.step = value;
        return this;
    }

    public RangeBuilder clearStep() {
        this.bitField0 &= ~4;
        this.step = 0;
        return this;
    }

    public boolean hasCount() {
        return (this.bitField0 & 8) == 8;
    }

    public int getCount() {
        return this.count;
    }

    public RangeBuilder setCount(int value) {
        this.bitField0 |= 8;
        this.count = value;
        return this;
    }

    public RangeBuilder clearCount() {
        this.bitField0 &= ~8;
        this.count = 0;
        return this;
    }
}
