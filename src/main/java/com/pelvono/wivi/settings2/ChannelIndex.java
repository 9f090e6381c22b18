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
 * Message with one field, index, which isInitialized requires. Bit 1 of bitField0 records that
 * index was set.
 */
public final class ChannelIndex
        extends X1
        implements ChannelIndexOrBuilder {
    public static x2 PARSER = new ChannelIndexParser();
    private static final ChannelIndex DEFAULT_INSTANCE = new ChannelIndex();
    private byte memoizedIsInitialized;
    private int memoizedSize;
    private final Y2 unknownFields;
    int index;
    int bitField0;

    /**
     * The second argument is never read.
     */
    ChannelIndex(G1 justBeforeBuild, DescriptorAssigner unused) {
        super(justBeforeBuild);
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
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

    private ChannelIndex() {
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
        this.unknownFields = Y2.c();
    }

    private ChannelIndex(a.b.a.n input, z1 extensionRegistry) {
        this.memoizedIsInitialized = (byte)-1;
        this.memoizedSize = -1;
        try {
            this.index = 0;
            U2 unknownFields = Y2.d();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that c2 may be thrown here
                    if (false) {
                        throw (c2) null;
                    }
                    // Tag 8 is field 1 << 3 with wire type 0, a varint. Any other nonzero tag goes
                    // to parseUnknownField.
                    int n2 = input.n();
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
                        // This is the last case, so leaving the switch without a break ends the
                        // same way.
                        case 8: {
                            this.bitField0 |= 1;
                            this.index = input.i();
                        }
                    }
                }
            }
            catch (c2 e) {
                e.a(this);
                throw e;
            }
            catch (IOException v2) {
                c2 c2 = new c2(v2.getMessage());
                c2.a(this);
                throw c2;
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
        V1 v1 = ChannelProto.channelIndexAccessorTable;
        v1.a(ChannelIndex.class, ChannelIndexBuilder.class);
        return v1;
    }

    @Override
    public x2 getParserForType() {
        return PARSER;
    }

    public boolean hasIndex() {
        return (this.bitField0 & 1) == 1;
    }

    public int getIndex() {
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
        // Without index, 0 is cached, so later calls return false without checking again.
        if (!this.hasIndex()) {
            this.memoizedIsInitialized = (byte)0;
            return false;
        }
        this.memoizedIsInitialized = (byte)1;
        return true;
    }

    @Override
    public void writeTo(a.b.a.p output) throws IOException {
        this.getSerializedSize();
        // While the bit is clear nothing is written for index. The output then lacks the required
        // field, which only isInitialized reports.
        if ((this.bitField0 & 1) == 1) {
            output.b(1, this.index);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // After the first call the cached size is reused, so index has to be settled before that
        // call.
        int n = this.memoizedSize;
        if (n != -1) {
            return n;
        }
        int n2 = 0;
        if ((this.bitField0 & 1) == 1) {
            n2 = 0 + a.b.a.p.f(1, this.index);
        }
        n = n2 + this.unknownFields.getSerializedSize();
        this.memoizedSize = n;
        return n;
    }

    @Override
    protected Object writeReplace() {
        return super.writeReplace();
    }

    @Override
    protected m2 newBuilderForType(H1 parent) {
        return new ChannelIndexBuilder(parent, null);
    }

    static boolean access$500() {
        return X1.alwaysUseFieldBuilders;
    }

    public static ChannelIndex getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public m2 newBuilderForType() {
        return ChannelIndex.newBuilder();
    }

    public static ChannelIndexBuilder newBuilder() {
        return ChannelIndexBuilder.access$300();
    }

    @Override
    public o2 toBuilder() {
        ChannelIndexBuilder builder = ChannelIndex.newBuilder();
        builder.mergeFrom(this);
        return builder;
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Static initializers run in text order, so DEFAULT_INSTANCE already exists here.
        DEFAULT_INSTANCE.index = 0;
    }
}
