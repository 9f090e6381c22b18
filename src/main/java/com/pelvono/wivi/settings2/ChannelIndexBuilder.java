/*
 * Builds ChannelIndex messages around one int field, index, whose presence is tracked by bit value
 * 1 of bitField0. setIndex and clearIndex change that bit and the value together. buildPartial
 * copies both into a new ChannelIndex, and build also throws when the result is not initialized.
 * mergeFrom takes the other message's index only if it is set, then its unknown fields.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Builder of ChannelIndex, the status request; index holds the StatusType value.
 */
public final class ChannelIndexBuilder
        extends GeneratedMessageV3.Builder<ChannelIndexBuilder>
        implements ChannelIndexOrBuilder {
    private int bitField0;
    private int index;

    /**
     * Neither argument is read.
     */
    ChannelIndexBuilder(Object parent, DescriptorAssigner unused) {
    }

    /**
     * Static factory that returns a fresh builder with no index set.
     */
    static ChannelIndexBuilder access$300() {
        return new ChannelIndexBuilder(null, null);
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // The table is shared; it is bound to the message and builder classes before it is
        // returned.
        GeneratedMessageV3.FieldAccessorTable v1 = ChannelProto.channelIndexAccessorTable;
        v1.ensureFieldAccessorsInitialized(ChannelIndex.class, ChannelIndexBuilder.class);
        return v1;
    }

    @Override
    public ChannelIndex getDefaultInstanceForType() {
        return ChannelIndex.getDefaultInstance();
    }

    /**
     * Index is required: without it this throws UninitializedMessageException.
     */
    @Override
    public ChannelIndex build() {
        ChannelIndex result = this.buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public ChannelIndex buildPartial() {
        ChannelIndex result = new ChannelIndex(this, null);
        result.index = this.index;
        result.bitField0 = this.bitField0;
        return result;
    }

    public ChannelIndexBuilder mergeFrom(ChannelIndex other) {
        if (other.hasIndex()) {
            this.setIndex(other.getIndex());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public boolean hasIndex() {
        return (this.bitField0 & 1) == 1;
    }

    public int getIndex() {
        return this.index;
    }

    public ChannelIndexBuilder setIndex(int value) {
        this.bitField0 |= 1;
        this.index = value;
        return this;
    }

    public ChannelIndexBuilder clearIndex() {
        // Clearing restores the default 0 too, so a cleared builder matches a fresh one.
        this.bitField0 &= ~1;
        this.index = 0;
        return this;
    }
}
