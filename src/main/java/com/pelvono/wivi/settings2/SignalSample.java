/*
 * Represents a protobuf message with an int32 index, two floats named value and threshold and a
 * boolean valid flag, as fields 1 to 4 with has-bits in bitField0. The stream constructor zeroes
 * the fields and reads them by tag: the floats arrive as fixed 32-bit values, the others as
 * varints, and unmatched tags go to the unknown-field set. writeTo writes the float tags as raw
 * numbers while getSerializedSize sizes them by field number, so the two must agree. Both emit
 * only fields whose has-bit is set, and the size and initialization results are cached.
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

public final class SignalSample
        extends GeneratedMessageV3
        implements SignalSampleOrBuilder {
    /**
     * Returned by getParserForType for every instance.
     */
    public static Parser PARSER = new SignalSampleParser();
    /**
     * Shared empty instance: zero values, valid false and no has-bit set.
     */
    private static final SignalSample DEFAULT_INSTANCE = new SignalSample();
    /**
     * -1 means not yet computed; isInitialized only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means getSerializedSize has not yet computed the size.
     */
    private int memoizedSize = -1;
    private final UnknownFieldSet unknownFields;
    int index;
    float value;
    float threshold;
    boolean valid;
    /**
     * Has-bits by value: 1 index, 2 value, 4 threshold, 8 valid.
     */
    int bitField0;

    /**
     * Takes the builder's unknown fields; the second argument is never read and only selects this
     * constructor.
     */
    SignalSample(GeneratedMessageV3.Builder justBeforeBuild, MessagesDescriptorAssigner unused) {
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
    private SignalSample() {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Tag 21 is field 2 and tag 29 is field 3, each field number times 8 plus wire type 5, fixed
     * 32-bit; tags 8 and 32 are varint fields 1 and 4. A float field sent as a varint, tag 16 for
     * instance, matches no case, so it is kept as an unknown field and hasValue stays false.
     */
    SignalSample(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        try {
            this.index = 0;
            this.value = 0;
            this.threshold = 0;
            this.valid = false;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that InvalidProtocolBufferException may be thrown here
                    if (false) {
                        throw (InvalidProtocolBufferException) null;
                    }
                    int tag = input.readTag();
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            // parseUnknownField keeps the field and returns true to go on; false
                            // ends the loop.
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.index = input.readInt32();
                            break;
                        }
                        case 21: {
                            this.bitField0 |= 2;
                            // No range check: any 32-bit float, NaN included, is stored as read.
                            this.value = input.readFloat();
                            break;
                        }
                        case 29: {
                            this.bitField0 |= 4;
                            this.threshold = input.readFloat();
                            break;
                        }
                        case 32: {
                            this.bitField0 |= 8;
                            // Last case in the switch, so leaving it here acts as a break.
                            this.valid = input.readBool();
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
        // and SignalSampleBuilder before it is handed out.
        FieldAccessorTable v1 = MessagesProto.signalSampleAccessorTable;
        v1.ensureFieldAccessorsInitialized(SignalSample.class, SignalSampleBuilder.class);
        return v1;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    public boolean hasIndex() {
        return (this.bitField0 & 1) == 1;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean hasValue() {
        return (this.bitField0 & 2) == 2;
    }

    public float getValue() {
        return this.value;
    }

    public boolean hasThreshold() {
        return (this.bitField0 & 4) == 4;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public boolean hasValid() {
        return (this.bitField0 & 8) == 8;
    }

    /**
     * isValid and getValid read the same field.
     */
    public boolean isValid() {
        return this.valid;
    }

    public boolean getValid() {
        return this.valid;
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
            output.writeInt32(1, this.index);
        }
        if ((this.bitField0 & 2) == 2) {
            // 21 is the tag of field 2 with fixed 32-bit wire type, so this pair writes field 2 as
            // a float; it must stay in step with computeFloatSize(2, ...) in getSerializedSize.
            output.writeUInt32NoTag(21);
            output.writeFloatNoTag(this.value);
        }
        if ((this.bitField0 & 4) == 4) {
            // 29 is the tag of field 3 with the same wire type, matching computeFloatSize(3, ...).
            output.writeUInt32NoTag(29);
            output.writeFloatNoTag(this.threshold);
        }
        if ((this.bitField0 & 8) == 8) {
            output.writeBool(4, this.valid);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int n = this.memoizedSize;
        if (n != -1) {
            return n;
        }
        // Example: index 3 costs 2 bytes and each float 5, a tag plus 4 bytes, so index, value and
        // threshold together give 12; valid adds 2 more.
        int n2 = 0;
        if ((this.bitField0 & 1) == 1) {
            n2 = 0 + CodedOutputStream.computeInt32Size(1, this.index);
        }
        if ((this.bitField0 & 2) == 2) {
            n2 += CodedOutputStream.computeFloatSize(2, this.value);
        }
        n = n2;
        if ((this.bitField0 & 4) == 4) {
            n = n2 + CodedOutputStream.computeFloatSize(3, this.threshold);
        }
        n2 = n;
        if ((this.bitField0 & 8) == 8) {
            n2 = n + CodedOutputStream.computeBoolSize(4, this.valid);
        }
        // From here n holds the unknown-field size and n2 becomes the total that is cached and
        // returned.
        n = this.unknownFields.getSerializedSize();
        this.memoizedSize = n2 += n;
        return n2;
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    @Override
    protected Message.Builder newBuilderForType(BuilderParent parent) {
        return new SignalSampleBuilder(parent, null);
    }

    public static SignalSample getDefaultInstance() {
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
        return SignalSample.newBuilder();
    }

    public static SignalSampleBuilder newBuilder() {
        return SignalSampleBuilder.access$200();
    }

    @Override
    public Message.Builder toBuilder() {
        // Starts from an empty builder and merges this message's fields and unknown fields into
        // it.
        SignalSampleBuilder builder = SignalSampleBuilder.access$200();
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
        DEFAULT_INSTANCE.index = 0;
        DEFAULT_INSTANCE.value = 0;
        DEFAULT_INSTANCE.threshold = 0;
        DEFAULT_INSTANCE.valid = false;
    }
}
