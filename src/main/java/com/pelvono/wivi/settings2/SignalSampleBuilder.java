/*
 * Collects a SignalSample's int index, two float fields and a boolean flag. A bit mask records
 * which fields have been set: index is bit 1, value 2, threshold 4 and valid 8. Each setter sets
 * its bit and each clear method drops it and resets the value. buildPartial copies the values and
 * the mask into a new SignalSample. The callers' named setters only forward to the generic ones.
 * Reflective access goes through MessagesProto's shared accessor table.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Builder of SignalSample. The callers' setters name what the four fields carry: the device's
 * serial number goes in index, its temperature in value, the bus voltage in threshold and whether
 * the device is connected in valid.
 */
public final class SignalSampleBuilder
        extends GeneratedMessageV3.Builder<SignalSampleBuilder>
        implements SignalSampleOrBuilder {
    /**
     * Presence mask, copied into the built message so presence survives the build.
     */
    private int bitField0;
    private int index;
    private float value;
    private float threshold;
    private boolean valid;

    /**
     * Neither argument is read.
     */
    SignalSampleBuilder(Object parent, MessagesDescriptorAssigner unused) {
    }

    /**
     * Returns a fresh builder with all fields at their defaults and no presence bit set.
     */
    static SignalSampleBuilder access$200() {
        return new SignalSampleBuilder(null, null);
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        GeneratedMessageV3.FieldAccessorTable v1 = MessagesProto.signalSampleAccessorTable;
        // The first call binds the shared table to the getters and setters of SignalSample and
        // this builder by reflection; later calls return at once.
        v1.ensureFieldAccessorsInitialized(SignalSample.class, SignalSampleBuilder.class);
        return v1;
    }

    @Override
    public SignalSample getDefaultInstanceForType() {
        return SignalSample.getDefaultInstance();
    }

    @Override
    public SignalSample build() {
        // SignalSample has no required field, so the partial message is already complete.
        return this.buildPartial();
    }

    @Override
    public SignalSample buildPartial() {
        // The four values are primitives copied one by one, so later builder changes do not reach
        // the result.
        SignalSample result = new SignalSample(this, null);
        result.index = this.index;
        result.value = this.value;
        result.threshold = this.threshold;
        result.valid = this.valid;
        // Without this line, the built sample would report every field absent even after its
        // setters had run.
        result.bitField0 = this.bitField0;
        return result;
    }

    /**
     * Only fields present in other overwrite this builder. For example, merging a sample holding
     * only value 21.5 into a builder with index 7 gives index 7 and value 21.5.
     */
    public SignalSampleBuilder mergeFrom(SignalSample other) {
        if (other.hasIndex()) {
            this.setIndex(other.getIndex());
        }
        if (other.hasValue()) {
            this.setValue(other.getValue());
        }
        if (other.hasThreshold()) {
            this.setThreshold(other.getThreshold());
        }
        if (other.hasValid()) {
            this.setValid(other.getValid());
        }
        // Unknown fields are merged into the ones already held, not replaced.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    /**
     * Forwards to setIndex, so bit 1 is set as well.
     */
    public SignalSampleBuilder setSerialNumber(int serialNumber) {
        return this.setIndex(serialNumber);
    }

    public SignalSampleBuilder setTemperature(float temperature) {
        return this.setValue(temperature);
    }

    public SignalSampleBuilder setBusVoltage(float busVoltage) {
        return this.setThreshold(busVoltage);
    }

    public SignalSampleBuilder setConnected(boolean connected) {
        return this.setValid(connected);
    }

    /**
     * Distinguishes an index explicitly set to 0 from one never set, since getIndex returns 0 in
     * both cases.
     */
    public boolean hasIndex() {
        return (this.bitField0 & 1) == 1;
    }

    public int getIndex() {
        return this.index;
    }

    public SignalSampleBuilder setIndex(int value) {
        this.bitField0 |= 1;
        this.index = value;
        return this;
    }

    public SignalSampleBuilder clearIndex() {
        this.bitField0 &= ~1;
        this.index = 0;
        return this;
    }

    public boolean hasValue() {
        return (this.bitField0 & 2) == 2;
    }

    public float getValue() {
        return this.value;
    }

    public SignalSampleBuilder setValue(float value) {
        this.bitField0 |= 2;
        this.value = value;
        return this;
    }

    public SignalSampleBuilder clearValue() {
        this.bitField0 &= ~2;
        // Resets to 0.0f and drops bit 2, so the field reads as absent.
        this.value = 0;
        return this;
    }

    public boolean hasThreshold() {
        return (this.bitField0 & 4) == 4;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public SignalSampleBuilder setThreshold(float value) {
        this.bitField0 |= 4;
        this.threshold = value;
        return this;
    }

    public SignalSampleBuilder clearThreshold() {
        this.bitField0 &= ~4;
        this.threshold = 0;
        return this;
    }

    public boolean hasValid() {
        return (this.bitField0 & 8) == 8;
    }

    public boolean getValid() {
        return this.valid;
    }

    /**
     * setValid(false) still sets bit 8, so hasValid is true even though getValid returns the
     * default false.
     */
    public SignalSampleBuilder setValid(boolean value) {
        this.bitField0 |= 8;
        this.valid = value;
        return this;
    }

    public SignalSampleBuilder clearValid() {
        this.bitField0 &= ~8;
        this.valid = false;
        return this;
    }
}
