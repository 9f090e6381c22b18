/*
 * Represents a protobuf message of four int32 fields, minimum, maximum, step and count, numbered 1
 * to 4, each with a has-bit in bitField0. The stream constructor zeroes them, reads varint tags 8,
 * 16, 24 and 32, and sends any other tag to the unknown-field set. writeTo emits the set fields in
 * number order, then the unknown fields, after getSerializedSize has computed and cached the
 * total. No field is required, and nothing here relates minimum, maximum, step and count to each
 * other.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.ObjectStreamException;

public final class Range
        extends GeneratedMessageV3
        implements RangeOrBuilder {
    /**
     * Returned by getParserForType for every instance.
     */
    public static Parser PARSER = new RangeParser();
    /**
     * Shared empty instance: all four values are 0 and no has-bit is set.
     */
    private static final Range DEFAULT_INSTANCE = new Range();
    /**
     * -1 means not yet computed; isInitialized only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means getSerializedSize has not yet computed the size.
     */
    private int memoizedSize = -1;
    private final UnknownFieldSet unknownFields;
    int minimum;
    int maximum;
    int step;
    int count;
    /**
     * Has-bits by value: 1 minimum, 2 maximum, 4 step, 8 count. A bit is set whenever its field is
     * read, even for 0, so an explicit 0 is written back while an absent field is not.
     */
    int bitField0;

    /**
     * Takes the builder's unknown fields; the second argument is never read and only selects this
     * constructor.
     */
    Range(GeneratedMessageV3.Builder justBeforeBuild, MessagesDescriptorAssigner unused) {
        super(justBeforeBuild);
        this.unknownFields = justBeforeBuild.getUnknownFields();
    }

    @Override
    public Message getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Used for DEFAULT_INSTANCE; leaves the unknown fields empty.
     */
    private Range() {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Example: bytes 08 05 10 0A give minimum 5 and maximum 10 with bits 1 and 2 set, while step
     * and count stay 0 with their bits clear. A repeated tag replaces the earlier value.
     */
    Range(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        try {
            this.minimum = 0;
            this.maximum = 0;
            this.step = 0;
            this.count = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that InvalidProtocolBufferException may be thrown here
                    if (false) {
                        throw (InvalidProtocolBufferException) null;
                    }
                    int n = input.readTag();
                    switch (n) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            // parseUnknownField keeps the field and returns true to go on; false
                            // ends the loop.
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, n)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.minimum = input.readInt32();
                            break;
                        }
                        case 16: {
                            this.bitField0 |= 2;
                            this.maximum = input.readInt32();
                            break;
                        }
                        case 24: {
                            this.bitField0 |= 4;
                            this.step = input.readInt32();
                            break;
                        }
                        case 32: {
                            this.bitField0 |= 8;
                            // Last case in the switch, so leaving it here acts as a break.
                            this.count = input.readInt32();
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so callers can see the values read before the
                // failure.
                e.setUnfinishedMessage(this);
                throw e;
            }
            catch (IOException e) {
                // Plain I/O failures become InvalidProtocolBufferException so callers handle one
                // type.
                InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(e.getMessage());
                wrapped.setUnfinishedMessage(this);
                throw wrapped;
            }
            finally {
                // Runs on failure as well, so the unfinished message carries the unknown fields
                // seen so far.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        } catch (Throwable undeclared) {
            // Lets the checked InvalidProtocolBufferException leave the constructor unchanged
            // without a throws clause.
            throw rethrow(undeclared);
        }
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The table lives in MessagesProto; ensureFieldAccessorsInitialized binds it to this class
        // and RangeBuilder before it is handed out.
        FieldAccessorTable v1 = MessagesProto.rangeAccessorTable;
        v1.ensureFieldAccessorsInitialized(Range.class, RangeBuilder.class);
        return v1;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    public boolean hasMinimum() {
        return (this.bitField0 & 1) == 1;
    }

    public int getMinimum() {
        return this.minimum;
    }

    public boolean hasMaximum() {
        return (this.bitField0 & 2) == 2;
    }

    public int getMaximum() {
        return this.maximum;
    }

    public boolean hasStep() {
        return (this.bitField0 & 4) == 4;
    }

    public int getStep() {
        return this.step;
    }

    public boolean hasCount() {
        return (this.bitField0 & 8) == 8;
    }

    public int getCount() {
        return this.count;
    }

    @Override
    public final boolean isInitialized() {
        byte byte0 = this.memoizedIsInitialized;
        if (byte0 == 1) {
            return true;
        }
        if (byte0 == 0) {
            return false;
        }
        // No field is required, so nothing is checked and true is cached.
        this.memoizedIsInitialized = (byte)1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fills the size cache before any bytes are written.
        this.getSerializedSize();
        if ((this.bitField0 & 1) == 1) {
            output.writeInt32(1, this.minimum);
        }
        if ((this.bitField0 & 2) == 2) {
            output.writeInt32(2, this.maximum);
        }
        if ((this.bitField0 & 4) == 4) {
            output.writeInt32(3, this.step);
        }
        if ((this.bitField0 & 8) == 8) {
            output.writeInt32(4, this.count);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int n = this.memoizedSize;
        if (n != -1) {
            return n;
        }
        // n and n2 take turns as the running total, each step adding one present field. Example:
        // minimum 5 and maximum 10 cost 2 bytes each, 4 in all; a negative value such as -1 costs
        // 11, since negative int32 values use 10-byte varints.
        int n2 = 0;
        if ((this.bitField0 & 1) == 1) {
            n2 = 0 + CodedOutputStream.computeInt32Size(1, this.minimum);
        }
        n = n2;
        if ((this.bitField0 & 2) == 2) {
            n = n2 + CodedOutputStream.computeInt32Size(2, this.maximum);
        }
        n2 = n;
        if ((this.bitField0 & 4) == 4) {
            n2 = n + CodedOutputStream.computeInt32Size(3, this.step);
        }
        n = n2;
        if ((this.bitField0 & 8) == 8) {
            n = n2 + CodedOutputStream.computeInt32Size(4, this.count);
        }
        // Unknown fields are added last and the total is cached for later calls.
        n2 = this.unknownFields.getSerializedSize();
        this.memoizedSize = n += n2;
        return n;
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    @Override
    protected Message.Builder newBuilderForType(BuilderParent parent) {
        return new RangeBuilder(parent, null);
    }

    public static Range getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Exposes GeneratedMessageV3's protected alwaysUseFieldBuilders flag to other classes in this
     * package.
     */
    static boolean access$1400() {
        return GeneratedMessageV3.alwaysUseFieldBuilders;
    }

    @Override
    public Message.Builder newBuilderForType() {
        return Range.newBuilder();
    }

    public static RangeBuilder newBuilder() {
        return RangeBuilder.access$200();
    }

    @Override
    public Message.Builder toBuilder() {
        // Starts from an empty builder and merges this message's fields and unknown fields into
        // it.
        RangeBuilder builder = RangeBuilder.access$200();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable itself is thrown whatever its type; the
        // caller's throw only ends the path for the compiler.
        throw (T) thrown;
    }

    static {
        // Sets values only; bitField0 stays 0, so every has method returns false on the default
        // instance.
        DEFAULT_INSTANCE.minimum = 0;
        DEFAULT_INSTANCE.maximum = 0;
        DEFAULT_INSTANCE.step = 0;
        DEFAULT_INSTANCE.count = 0;
    }
}
