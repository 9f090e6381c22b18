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
 * Four optional int fields, tracked by bits of bitField0: 1 minimum, 2 maximum, 4 step, 8 count.
 * None is required, and the shown code places no constraint between them.
 */
public final class Range
        extends X1
        implements RangeOrBuilder {
    public static x2 PARSER = new RangeParser();
    private static final Range DEFAULT_INSTANCE = new Range();
    private byte memoizedIsInitialized = -1;
    private int memoizedSize = -1;
    private final Y2 unknownFields;
    int minimum;
    int maximum;
    int step;
    int count;
    int bitField0;

    /**
     * The second argument is never read.
     */
    Range(G1 justBeforeBuild, MessagesDescriptorAssigner unused) {
        super(justBeforeBuild);
        this.unknownFields = justBeforeBuild.getUnknownFields();
    }

    @Override
    public n2 getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Y2 getUnknownFields() {
        return this.unknownFields;
    }

    private Range() {
        this.unknownFields = Y2.c();
    }

    private Range(a.b.a.n input, z1 extensionRegistry) {
        try {
            // Defaults go in first, so fields absent from the input read as 0 and their bits stay
            // clear.
            this.minimum = 0;
            this.maximum = 0;
            this.step = 0;
            this.count = 0;
            U2 unknownFields = Y2.d();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that c2 may be thrown here
                    if (false) {
                        throw (c2) null;
                    }
                    int n = input.n();
                    // Tags 8, 16, 24 and 32 are fields 1 to 4, each field number << 3 with varint
                    // wire type 0; for example 24 = 3 << 3.
                    switch (n) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, n)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.minimum = input.i();
                            break;
                        }
                        case 16: {
                            this.bitField0 |= 2;
                            this.maximum = input.i();
                            break;
                        }
                        case 24: {
                            this.bitField0 |= 4;
                            this.step = input.i();
                            break;
                        }
                        // This is the last case, so leaving the switch without a break ends the
                        // same way.
                        case 32: {
                            this.bitField0 |= 8;
                            this.count = input.i();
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
                // fields.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    protected V1 internalGetFieldAccessorTable() {
        V1 v1 = MessagesProto.rangeAccessorTable;
        v1.a(Range.class, RangeBuilder.class);
        return v1;
    }

    @Override
    public x2 getParserForType() {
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
        // Nothing in this class sets the cache to 0, so this always returns true.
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
            output.b(1, this.minimum);
        }
        if ((this.bitField0 & 2) == 2) {
            output.b(2, this.maximum);
        }
        if ((this.bitField0 & 4) == 4) {
            output.b(3, this.step);
        }
        if ((this.bitField0 & 8) == 8) {
            output.b(4, this.count);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // After the first call the cached size is reused, so fields have to be settled before that
        // call.
        int n = this.memoizedSize;
        if (n != -1) {
            return n;
        }
        int n2 = 0;
        if ((this.bitField0 & 1) == 1) {
            n2 = 0 + a.b.a.p.f(1, this.minimum);
        }
        n = n2;
        if ((this.bitField0 & 2) == 2) {
            n = n2 + a.b.a.p.f(2, this.maximum);
        }
        n2 = n;
        if ((this.bitField0 & 4) == 4) {
            n2 = n + a.b.a.p.f(3, this.step);
        }
        n = n2;
        if ((this.bitField0 & 8) == 8) {
            n = n2 + a.b.a.p.f(4, this.count);
        }
        // Unknown fields kept during parsing count toward the size.
        n2 = this.unknownFields.getSerializedSize();
        this.memoizedSize = n += n2;
        return n;
    }

    @Override
    protected Object writeReplace() {
        return super.writeReplace();
    }

    @Override
    protected m2 newBuilderForType(H1 parent) {
        return new RangeBuilder(parent, null);
    }

    public static Range getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static boolean access$1400() {
        return X1.alwaysUseFieldBuilders;
    }

    @Override
    public m2 newBuilderForType() {
        return Range.newBuilder();
    }

    public static RangeBuilder newBuilder() {
        return RangeBuilder.access$200();
    }

    @Override
    public o2 toBuilder() {
        RangeBuilder builder = RangeBuilder.access$200();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Static initializers run in text order, so DEFAULT_INSTANCE already exists here.
        DEFAULT_INSTANCE.minimum = 0;
        DEFAULT_INSTANCE.maximum = 0;
        DEFAULT_INSTANCE.step = 0;
        DEFAULT_INSTANCE.count = 0;
    }
}
