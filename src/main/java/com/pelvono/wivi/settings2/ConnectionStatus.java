package com.pelvono.wivi.settings2;

import a.b.a.G1;
import a.b.a.H1;
import a.b.a.U2;
import a.b.a.V1;
import a.b.a.X1;
import a.b.a.Y2;
import a.b.a.c2;
import a.b.a.m2;
import a.b.a.n2;
import a.b.a.o2;
import a.b.a.x2;
import a.b.a.z1;

import java.io.IOException;

/**
 * Message with six optional fields, each tracked by one bit of bitField0: 1 enabled, 2
 * connectionType, 4 label, 8 description, 16 mode, 32 availability. While a bit is clear, its
 * getter returns the default from initFields.
 */
public final class ConnectionStatus
        extends X1
        implements ConnectionStatusOrBuilder {
    public static x2 PARSER = new ConnectionStatusParser();
    private static final ConnectionStatus DEFAULT_INSTANCE = new ConnectionStatus();
    /**
     * -1 means not yet checked; 0 or 1 is the cached result of isInitialized.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * -1 means the size has not been computed yet.
     */
    private int memoizedSize = -1;
    private final Y2 unknownFields;
    int bitField0;
    Availability availability;
    Mode mode;
    /**
     * Holds either a String or the byte form a.b.a.m. The parser stores bytes, and writeTo and
     * getSerializedSize replace a String with bytes.
     */
    Object description;
    Object label;
    ConnectionType connectionType;
    boolean enabled;

    /**
     * The second argument is never read.
     */
    ConnectionStatus(G1 justBeforeBuild, MessagesDescriptorAssigner unused) {
        super(justBeforeBuild);
        this.unknownFields = justBeforeBuild.getUnknownFields();
    }

    static {
        // Static initializers run in text order, so DEFAULT_INSTANCE already exists when its
        // defaults are set here.
        DEFAULT_INSTANCE.initFields();
    }

    @Override
    public n2 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Y2 getUnknownFields() {
        return this.unknownFields;
    }

    private ConnectionStatus() {
        this.unknownFields = Y2.c();
    }

    private ConnectionStatus(a.b.a.n input, z1 extensionRegistry) {
        try {
            // Defaults go in first, so fields absent from the input keep them and their bits stay
            // clear.
            this.initFields();
            U2 unknownFields = Y2.d();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that c2 may be thrown here
                    if (false) {
                        throw (c2) null;
                    }
                    int tag = input.n();
                    // Each tag is field number << 3 | wire type. 8 is field 1 varint, 16 field 2,
                    // 26 = 3 << 3 | 2 and 34 are the length-delimited fields 3 and 4, 40 field 5
                    // and 48 field 6.
                    switch (tag) {
                        // Tag 0 marks the end of the input.
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            // Any tag not listed goes to parseUnknownField, and parsing stops when
                            // that returns false.
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.enabled = input.b();
                            break;
                        }
                        case 16: {
                            int n = input.i();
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
                            // A number outside 0 to 2, say 7, is kept in unknownFields under field
                            // 2 so it is written back out, and hasConnectionType stays false.
                            if (value == null) {
                                unknownFields.a(2, n);
                                break;
                            }
                            this.bitField0 |= 2;
                            this.connectionType = value;
                            break;
                        }
                        case 26: {
                            a.b.a.m bytes = input.c();
                            this.bitField0 |= 4;
                            this.label = bytes;
                            break;
                        }
                        case 34: {
                            a.b.a.m bytes = input.c();
                            this.bitField0 |= 8;
                            this.description = bytes;
                            break;
                        }
                        case 40: {
                            int nMode = input.i();
                            Mode nMode2 = Mode.valueOf(nMode);
                            // Mode.valueOf gives null for a number it does not know; that number
                            // is kept under field 5 the same way.
                            if (nMode2 == null) {
                                unknownFields.a(5, nMode);
                                break;
                            }
                            this.bitField0 |= 16;
                            this.mode = nMode2;
                            break;
                        }
                        case 48: {
                            int n = input.i();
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
                                unknownFields.a(6, n);
                                break;
                            }
                            this.bitField0 |= 32;
                            this.availability = value;
                            break;
                        }
                    }
                }
            }
            catch (c2 e) {
                e.a(this);
                throw e;
            }
            catch (IOException e) {
                c2 wrapped = new c2(e.getMessage());
                wrapped.a(this);
                throw wrapped;
            }
            finally {
                // This also runs on failure, so the object passed to e.a already has its unknown
                // fields and frozen extensions.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    protected V1 internalGetFieldAccessorTable() {
        V1 v1 = MessagesProto.connectionStatusAccessorTable;
        v1.a(ConnectionStatus.class, ConnectionStatusBuilder.class);
        return v1;
    }

    @Override
    public x2 getParserForType() {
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

    public boolean hasDescription() {
        return (this.bitField0 & 8) == 8;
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
        this.memoizedIsInitialized = (byte)1;
        return true;
    }

    @Override
    public void writeTo(a.b.a.p output) throws IOException {
        // Fills memoizedSize before any field is written.
        this.getSerializedSize();
        // Fields are written in ascending field number, with unknown fields last.
        if ((this.bitField0 & 1) == 1) {
            output.a(1, this.enabled);
        }
        if ((this.bitField0 & 2) == 2) {
            output.a(2, this.connectionType.getNumber());
        }
        if ((this.bitField0 & 4) == 4) {
            Object value = this.label;
            a.b.a.m parts;
            // Stores the byte form back into label, so the String is converted only once.
            if (!(value instanceof String)) {
                parts = (a.b.a.m)value;
            } else {
                parts = a.b.a.m.b((String)value);
                this.label = parts;
            }
            output.a(3, parts);
        }
        if ((this.bitField0 & 8) == 8) {
            Object value = this.description;
            a.b.a.m parts;
            if (!(value instanceof String)) {
                parts = (a.b.a.m)value;
            } else {
                parts = a.b.a.m.b((String)value);
                this.description = parts;
            }
            output.a(4, parts);
        }
        if ((this.bitField0 & 16) == 16) {
            output.a(5, this.mode.getNumber());
        }
        if ((this.bitField0 & 32) == 32) {
            output.a(6, this.availability.getNumber());
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // After the first call the cached size is reused, so fields have to be settled before that
        // call.
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField0 & 1) == 1) {
            size += a.b.a.p.b(1, this.enabled);
        }
        if ((this.bitField0 & 2) == 2) {
            size += a.b.a.p.e(2, this.connectionType.getNumber());
        }
        if ((this.bitField0 & 4) == 4) {
            Object value = this.label;
            a.b.a.m parts;
            if (!(value instanceof String)) {
                parts = (a.b.a.m)value;
            } else {
                parts = a.b.a.m.b((String)value);
                this.label = parts;
            }
            size += a.b.a.p.b(3, parts);
        }
        if ((this.bitField0 & 8) == 8) {
            Object value = this.description;
            a.b.a.m parts;
            if (!(value instanceof String)) {
                parts = (a.b.a.m)value;
            } else {
                parts = a.b.a.m.b((String)value);
                this.description = parts;
            }
            size += a.b.a.p.b(4, parts);
        }
        if ((this.bitField0 & 16) == 16) {
            size += a.b.a.p.e(5, this.mode.getNumber());
        }
        if ((this.bitField0 & 32) == 32) {
            size += a.b.a.p.e(6, this.availability.getNumber());
        }
        // Unknown fields count toward the size, including enum numbers kept there during parsing.
        size += this.unknownFields.getSerializedSize();
        this.memoizedSize = size;
        return size;
    }

    @Override
    protected Object writeReplace() {
        return super.writeReplace();
    }

    @Override
    protected m2 newBuilderForType(H1 parent) {
        return new ConnectionStatusBuilder(parent, null);
    }

    static boolean access$500() {
        return X1.alwaysUseFieldBuilders;
    }

    public static ConnectionStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public m2 newBuilderForType() {
        return ConnectionStatus.newBuilder();
    }

    public static ConnectionStatusBuilder newBuilder() {
        return ConnectionStatusBuilder.access$300();
    }

    @Override
    public o2 toBuilder() {
        // Starts from a new builder and merges this message's fields into it.
        ConnectionStatusBuilder builder = ConnectionStatusBuilder.access$300();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
