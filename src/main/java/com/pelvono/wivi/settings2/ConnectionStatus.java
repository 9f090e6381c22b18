/*
 * Represents a protobuf message with six fields, numbered 1 to 6: an enabled flag, a connection
 * type, a label, a description, a mode and an availability, each tracked by a has-bit in
 * bitField0. The stream constructor starts from the initFields defaults, reads tags, maps enum
 * numbers to constants and moves numbers it does not recognise into the unknown-field set. writeTo
 * and getSerializedSize emit only fields whose has-bit is set, in field-number order, then the
 * unknown fields. Label and description move between String and UTF-8 ByteString form as they are
 * read, and the size and initialization results are cached after their first computation.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.ByteString;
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

public final class ConnectionStatus
        extends GeneratedMessageV3
        implements ConnectionStatusOrBuilder {
    /**
     * Returned by getParserForType for every instance.
     */
    public static Parser PARSER = new ConnectionStatusParser();
    /**
     * Shared empty instance; the static block below gives it the initFields defaults while every
     * has-bit stays clear.
     */
    private static final ConnectionStatus DEFAULT_INSTANCE = new ConnectionStatus();
    /**
     * -1 means not yet computed; isInitialized only ever stores 1.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means getSerializedSize has not yet computed the size.
     */
    private int memoizedSize = -1;
    private final UnknownFieldSet unknownFields;
    /**
     * Has-bits by value: 1 enabled, 2 connectionType, 4 label, 8 description, 16 mode, 32
     * availability.
     */
    int bitField0;
    Availability availability;
    Mode mode;
    /**
     * Holds either a String or the byte form ByteString. The parser stores bytes, and writeTo and
     * getSerializedSize replace a String with bytes.
     */
    Object description;
    /**
     * Same String-or-ByteString scheme as description, for field 3.
     */
    Object label;
    ConnectionType connectionType;
    boolean enabled;

    /**
     * Takes the builder's unknown fields; the second argument is never read and only selects this
     * constructor.
     */
    ConnectionStatus(GeneratedMessageV3.Builder justBeforeBuild, MessagesDescriptorAssigner unused) {
        super(justBeforeBuild);
        this.unknownFields = justBeforeBuild.getUnknownFields();
    }

    static {
        // Must run after DEFAULT_INSTANCE exists, which holds because its initializer comes
        // earlier in the class; the result is WIFI, empty strings, Mode.NONE and DISABLED.
        DEFAULT_INSTANCE.initFields();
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
    private ConnectionStatus() {
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Tags are field number times 8 plus wire type: 8, 16, 40 and 48 are varint fields 1, 2, 5 and
     * 6, while 26 and 34 are length-delimited fields 3 and 4. Every read overwrites its field, so
     * a repeated tag keeps its last value. A known field sent with another wire type matches no
     * case and is kept as an unknown field.
     */
    ConnectionStatus(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        try {
            // Defaults are set before reading so fields absent from the input keep them.
            this.initFields();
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
                            // parseUnknownField stores the field and returns true to continue;
                            // false ends the loop.
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.enabled = input.readBool();
                            break;
                        }
                        case 16: {
                            // Example: 1 becomes CELLULAR; 7 matches no constant, so it is kept as
                            // unknown varint field 2, hasConnectionType stays false and
                            // getConnectionType returns the WIFI default.
                            int n = input.readInt32();
                            ConnectionType value = null;
                            switch (n) {
                                case 0: {
                                    value = ConnectionType.WIFI;
                                    break;
                                }
                                case 1: {
                                    value = ConnectionType.CELLULAR;
                                    break;
                                }
                                case 2: {
                                    value = ConnectionType.ETHERNET;
                                }
                            }
                            if (value == null) {
                                unknownFields.mergeVarintField(2, n);
                                break;
                            }
                            this.bitField0 |= 2;
                            this.connectionType = value;
                            break;
                        }
                        case 26: {
                            // Kept as raw bytes; getLabel decodes them as UTF-8 on each call.
                            ByteString bytes = input.readBytes();
                            this.bitField0 |= 4;
                            this.label = bytes;
                            break;
                        }
                        case 34: {
                            ByteString bytes = input.readBytes();
                            this.bitField0 |= 8;
                            this.description = bytes;
                            break;
                        }
                        case 40: {
                            int nMode = input.readInt32();
                            // When Mode.valueOf gives null, the number is kept as unknown field 5,
                            // the has-bit stays clear and mode keeps Mode.NONE.
                            Mode nMode2 = Mode.valueOf(nMode);
                            if (nMode2 == null) {
                                unknownFields.mergeVarintField(5, nMode);
                                break;
                            }
                            this.bitField0 |= 16;
                            this.mode = nMode2;
                            break;
                        }
                        case 48: {
                            // Example: -1 matches none of 0, 1 and 2, so it goes to unknown field
                            // 6 and availability stays DISABLED.
                            int n = input.readInt32();
                            Availability value = null;
                            switch (n) {
                                case 0: {
                                    value = Availability.DISABLED;
                                    break;
                                }
                                case 1: {
                                    value = Availability.NOT_AVAILABLE;
                                    break;
                                }
                                case 2: {
                                    value = Availability.AVAILABLE;
                                }
                            }
                            if (value == null) {
                                unknownFields.mergeVarintField(6, n);
                                break;
                            }
                            this.bitField0 |= 32;
                            this.availability = value;
                            break;
                        }
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message, including fields read before the failure.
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
        // and ConnectionStatusBuilder before it is handed out.
        FieldAccessorTable v1 = MessagesProto.connectionStatusAccessorTable;
        v1.ensureFieldAccessorsInitialized(ConnectionStatus.class, ConnectionStatusBuilder.class);
        return v1;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    public boolean hasEnabled() {
        return (this.bitField0 & 1) == 1;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean hasConnectionType() {
        return (this.bitField0 & 2) == 2;
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public boolean hasLabel() {
        return (this.bitField0 & 4) == 4;
    }

    /**
     * Decodes the bytes on every call without storing the String back, so getLabelBytes on parsed
     * data returns the stored ByteString itself.
     */
    public String getLabel() {
        Object value = this.label;
        return value instanceof String ? (String)value : ((ByteString)value).toStringUtf8();
    }

    public ByteString getLabelBytes() {
        Object value = this.label;
        // For a String value each call builds a new UTF-8 ByteString; a stored ByteString is
        // returned as is.
        return value instanceof String ? ByteString.copyFromUtf8((String)value) : (ByteString)value;
    }

    public boolean hasDescription() {
        return (this.bitField0 & 8) == 8;
    }

    /**
     * Follows the same conversion rules as getLabel and getLabelBytes.
     */
    public String getDescription() {
        Object value = this.description;
        return value instanceof String ? (String)value : ((ByteString)value).toStringUtf8();
    }

    public ByteString getDescriptionBytes() {
        Object value = this.description;
        return value instanceof String ? ByteString.copyFromUtf8((String)value) : (ByteString)value;
    }

    public boolean hasMode() {
        return (this.bitField0 & 16) == 16;
    }

    public Mode getMode() {
        return this.mode;
    }

    public boolean hasAvailability() {
        return (this.bitField0 & 32) == 32;
    }

    public Availability getAvailability() {
        return this.availability;
    }

    /**
     * These are the values the getters return for absent fields; has-bits are left alone, so the
     * has methods stay false.
     */
    private void initFields() {
        this.enabled = false;
        this.connectionType = ConnectionType.WIFI;
        this.label = "";
        this.description = "";
        this.mode = Mode.NONE;
        this.availability = Availability.DISABLED;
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
        // Computing the size first caches it and turns a String label or description into bytes,
        // which the writes below then reuse.
        this.getSerializedSize();
        if ((this.bitField0 & 1) == 1) {
            output.writeBool(1, this.enabled);
        }
        if ((this.bitField0 & 2) == 2) {
            // Enums are written by getNumber, which must agree with the numbers the parser maps
            // back or a round trip changes the value.
            output.writeEnum(2, this.connectionType.getNumber());
        }
        if ((this.bitField0 & 4) == 4) {
            Object value = this.label;
            ByteString parts;
            if (!(value instanceof String)) {
                parts = (ByteString)value;
            } else {
                parts = ByteString.copyFromUtf8((String)value);
                // Stores the encoded bytes back so later writes and size computations skip
                // encoding again.
                this.label = parts;
            }
            output.writeBytes(3, parts);
        }
        if ((this.bitField0 & 8) == 8) {
            Object value = this.description;
            ByteString parts;
            if (!(value instanceof String)) {
                parts = (ByteString)value;
            } else {
                parts = ByteString.copyFromUtf8((String)value);
                this.description = parts;
            }
            output.writeBytes(4, parts);
        }
        if ((this.bitField0 & 16) == 16) {
            output.writeEnum(5, this.mode.getNumber());
        }
        if ((this.bitField0 & 32) == 32) {
            output.writeEnum(6, this.availability.getNumber());
        }
        // Unknown fields, including enum numbers the parser did not recognise, follow the known
        // ones, so they survive a parse and write.
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        // Example: enabled alone gives 2 bytes, a tag and one value byte; a label of "ab" adds 4:
        // tag, length and two bytes.
        size = 0;
        if ((this.bitField0 & 1) == 1) {
            size += CodedOutputStream.computeBoolSize(1, this.enabled);
        }
        if ((this.bitField0 & 2) == 2) {
            size += CodedOutputStream.computeEnumSize(2, this.connectionType.getNumber());
        }
        if ((this.bitField0 & 4) == 4) {
            Object value = this.label;
            ByteString parts;
            if (!(value instanceof String)) {
                parts = (ByteString)value;
            } else {
                parts = ByteString.copyFromUtf8((String)value);
                // Same swap as in writeTo; the encoded length does not depend on which form was
                // stored.
                this.label = parts;
            }
            size += CodedOutputStream.computeBytesSize(3, parts);
        }
        if ((this.bitField0 & 8) == 8) {
            Object value = this.description;
            ByteString parts;
            if (!(value instanceof String)) {
                parts = (ByteString)value;
            } else {
                parts = ByteString.copyFromUtf8((String)value);
                this.description = parts;
            }
            size += CodedOutputStream.computeBytesSize(4, parts);
        }
        if ((this.bitField0 & 16) == 16) {
            size += CodedOutputStream.computeEnumSize(5, this.mode.getNumber());
        }
        if ((this.bitField0 & 32) == 32) {
            size += CodedOutputStream.computeEnumSize(6, this.availability.getNumber());
        }
        size += this.unknownFields.getSerializedSize();
        // Later calls return this cache without looking at the fields, so a field changed after
        // this point would not be reflected.
        this.memoizedSize = size;
        return size;
    }

    @Override
    protected Object writeReplace() throws ObjectStreamException {
        return super.writeReplace();
    }

    @Override
    protected Message.Builder newBuilderForType(BuilderParent parent) {
        return new ConnectionStatusBuilder(parent, null);
    }

    /**
     * Exposes GeneratedMessageV3's protected alwaysUseFieldBuilders flag to other classes in this
     * package.
     */
    static boolean access$500() {
        return GeneratedMessageV3.alwaysUseFieldBuilders;
    }

    public static ConnectionStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Message.Builder newBuilderForType() {
        return ConnectionStatus.newBuilder();
    }

    public static ConnectionStatusBuilder newBuilder() {
        return ConnectionStatusBuilder.access$300();
    }

    @Override
    public Message.Builder toBuilder() {
        // Starts from an empty builder and merges this message's fields and unknown fields into
        // it.
        ConnectionStatusBuilder builder = ConnectionStatusBuilder.access$300();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable itself is thrown whatever its type; the
        // caller's throw only ends the path for the compiler.
        throw (T) thrown;
    }
}
