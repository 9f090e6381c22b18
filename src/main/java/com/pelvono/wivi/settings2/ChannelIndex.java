/*
 * Represents a protobuf message with a single int32 field, number 1, whose presence is tracked by
 * bit value 1 of bitField0. The stream constructor fills that field and gathers every other field
 * into an unknown-field set. writeTo and getSerializedSize emit the field only when its has-bit is
 * set, then the unknown fields. isInitialized answers false until field 1 is present, and both it
 * and the serialized size are computed once and cached, so the fields must not change after
 * construction for those caches to stay correct.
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

public final class ChannelIndex
        extends GeneratedMessageV3
        implements ChannelIndexOrBuilder {
    /**
     * Returned by getParserForType for every instance.
     */
    public static Parser PARSER = new ChannelIndexParser();
    /**
     * Shared empty instance: index is 0 and no has-bit is set, so hasIndex is false and
     * isInitialized returns false for it.
     */
    private static final ChannelIndex DEFAULT_INSTANCE = new ChannelIndex();
    /**
     * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true.
     */
    private byte memoizedIsInitialized;
    /**
     * Cache for getSerializedSize; -1 means not yet computed.
     */
    private int memoizedSize;
    private final UnknownFieldSet unknownFields;
    int index;
    /**
     * Has-bits: value 1 marks index as present and gates writeTo, getSerializedSize and
     * isInitialized.
     */
    int bitField0;

    /**
     * Builds from a builder's state; the second argument is never read and only selects this
     * constructor.
     */
    ChannelIndex(GeneratedMessageV3.Builder justBeforeBuild, DescriptorAssigner unused) {
        super(justBeforeBuild);
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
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

    private ChannelIndex() {
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Reads tags until tag 0 (end of input) or until parseUnknownField returns false. Tag 8 is
     * field 1 with varint wire type, and a second tag 8 overwrites the first value. Any other tag,
     * including field 1 sent with another wire type, goes to the unknown fields.
     */
    ChannelIndex(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
        try {
            this.index = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that InvalidProtocolBufferException may be thrown here
                    if (false) {
                        throw (InvalidProtocolBufferException) null;
                    }
                    int n2 = input.readTag();
                    switch (n2) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            boolean n22 = this.parseUnknownField(input, unknownFields, extensionRegistry, n2);
                            if (n22) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.index = input.readInt32();
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so callers can see what was read before the
                // failure.
                e.setUnfinishedMessage(this);
                throw e;
            }
            catch (IOException v2) {
                // Plain I/O failures are wrapped so callers get one exception type carrying the
                // unfinished message.
                InvalidProtocolBufferException c2 = new InvalidProtocolBufferException(v2.getMessage());
                c2.setUnfinishedMessage(this);
                throw c2;
            }
            finally {
                // Runs on success and on failure, so the unfinished message attached above still
                // holds the unknown fields gathered so far.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        } catch (Throwable undeclared) {
            // The InvalidProtocolBufferException thrown by the catch blocks arrives here and
            // leaves unchanged through rethrow, so the constructor needs no throws clause.
            throw rethrow(undeclared);
        }
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
        // The table lives in ChannelProto; ensureFieldAccessorsInitialized binds its reflective
        // accessors to this class and ChannelIndexBuilder before the table is handed out.
        FieldAccessorTable v1 = ChannelProto.channelIndexAccessorTable;
        v1.ensureFieldAccessorsInitialized(ChannelIndex.class, ChannelIndexBuilder.class);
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

    /**
     * Reads the same field as getIndex.
     */
    public int getStatusType() {
        return this.index;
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
        // Field 1 is required: without its has-bit the message is not initialized, and that answer
        // is cached as 0.
        if (!this.hasIndex()) {
            this.memoizedIsInitialized = (byte)0;
            return false;
        }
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
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int n = this.memoizedSize;
        if (n != -1) {
            return n;
        }
        int n2 = 0;
        // Example: index 5 costs one tag byte plus one varint byte, 2 in all; a negative index
        // takes a 10-byte varint, 11 in all.
        if ((this.bitField0 & 1) == 1) {
            n2 = 0 + CodedOutputStream.computeInt32Size(1, this.index);
        }
        n = n2 + this.unknownFields.getSerializedSize();
        this.memoizedSize = n;
        return n;
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    @Override
    protected Message.Builder newBuilderForType(BuilderParent parent) {
        return new ChannelIndexBuilder(parent, null);
    }

    /**
     * Exposes GeneratedMessageV3's protected alwaysUseFieldBuilders flag to other classes in this
     * package.
     */
    static boolean access$500() {
        return GeneratedMessageV3.alwaysUseFieldBuilders;
    }

    public static ChannelIndex getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Message.Builder newBuilderForType() {
        return ChannelIndex.newBuilder();
    }

    public static ChannelIndexBuilder newBuilder() {
        return ChannelIndexBuilder.access$300();
    }

    @Override
    public Message.Builder toBuilder() {
        // Starts from an empty builder and merges this message's fields and unknown fields into
        // it.
        ChannelIndexBuilder builder = ChannelIndex.newBuilder();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable itself is thrown whatever its type; callers
        // write throw rethrow(...) only so the compiler treats the path as ended.
        throw (T) thrown;
    }

    static {
        // Sets the value only; bitField0 stays 0, so the default instance reports hasIndex false.
        DEFAULT_INSTANCE.index = 0;
    }
}
