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
 * Four optional fields, tracked by bits of bitField0: 1 index, 2 value, 4 threshold, 8 valid.
 * Unset fields read as zero or false.
 */
public final class SignalSample
        extends X1
        implements SignalSampleOrBuilder {
    public static x2 PARSER = new SignalSampleParser();
    private static final SignalSample DEFAULT_INSTANCE = new SignalSample();
    private byte memoizedIsInitialized = -1;
    private int memoizedSize = -1;
    private final Y2 unknownFields;
    int index;
    float value;
    float threshold;
    boolean valid;
    int bitField0;

    /**
     * The second argument is never read.
     */
    SignalSample(G1 justBeforeBuild, MessagesDescriptorAssigner unused) {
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

    private SignalSample() {
        this.unknownFields = Y2.c();
    }

    private SignalSample(a.b.a.n input, z1 extensionRegistry) {
        try {
            // Defaults go in first, so fields absent from the input read as zero or false.
            this.index = 0;
            this.value = 0;
            this.threshold = 0;
            this.valid = false;
            U2 unknownFields = Y2.d();
            try {
                boolean done = false;
                while (!done) {
                    // lets the compiler see that c2 may be thrown here
                    if (false) {
                        throw (c2) null;
                    }
                    int tag = input.n();
                    // Tags are field number << 3 | wire type. 8 and 32 are the varint fields 1 and
                    // 4. 21 = 2 << 3 | 5 and 29 = 3 << 3 | 5 are fields 2 and 3 with the fixed
                    // 32-bit wire type used for floats.
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        default: {
                            if (this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) break;
                            done = true;
                            break;
                        }
                        case 8: {
                            this.bitField0 |= 1;
                            this.index = input.i();
                            break;
                        }
                        case 21: {
                            this.bitField0 |= 2;
                            this.value = input.e();
                            break;
                        }
                        case 29: {
                            this.bitField0 |= 4;
                            this.threshold = input.e();
                            break;
                        }
                        // This is the last case, so leaving the switch without a break ends the
                        // same way.
                        case 32: {
                            this.bitField0 |= 8;
                            this.valid = input.b();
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
        V1 v1 = MessagesProto.signalSampleAccessorTable;
        v1.a(SignalSample.class, SignalSampleBuilder.class);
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

    public boolean isValid() {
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
        this.memoizedIsInitialized = (byte)1;
        return true;
    }

    @Override
    public void writeTo(a.b.a.p output) throws IOException {
        // Fills memoizedSize before any field is written.
        this.getSerializedSize();
        if ((this.bitField0 & 1) == 1) {
            output.b(1, this.index);
        }
        if ((this.bitField0 & 2) == 2) {
            // Tag 21 is the same field 2 fixed32 tag the parser accepts. Each float costs one tag
            // byte plus four data bytes.
            output.e(21);
            output.a(this.value);
        }
        if ((this.bitField0 & 4) == 4) {
            // Tag 29 is field 3 with the fixed32 wire type, matching the parser.
            output.e(29);
            output.a(this.threshold);
        }
        if ((this.bitField0 & 8) == 8) {
            output.a(4, this.valid);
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
            n2 = 0 + a.b.a.p.f(1, this.index);
        }
        if ((this.bitField0 & 2) == 2) {
            n2 += a.b.a.p.a(2, this.value);
        }
        n = n2;
        if ((this.bitField0 & 4) == 4) {
            n = n2 + a.b.a.p.a(3, this.threshold);
        }
        n2 = n;
        if ((this.bitField0 & 8) == 8) {
            n2 = n + a.b.a.p.b(4, this.valid);
        }
        n = this.unknownFields.getSerializedSize();
        this.memoizedSize = n2 += n;
        return n2;
    }

    @Override
    protected Object writeReplace() {
        return super.writeReplace();
    }

    @Override
    protected m2 newBuilderForType(H1 parent) {
        return new SignalSampleBuilder(parent, null);
    }

    public static SignalSample getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static boolean access$1400() {
        return X1.alwaysUseFieldBuilders;
    }

    @Override
    public m2 newBuilderForType() {
        return SignalSample.newBuilder();
    }

    public static SignalSampleBuilder newBuilder() {
        return SignalSampleBuilder.access$200();
    }

    @Override
    public o2 toBuilder() {
        SignalSampleBuilder builder = SignalSampleBuilder.access$200();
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
        DEFAULT_INSTANCE.value = 0;
        DEFAULT_INSTANCE.threshold = 0;
        DEFAULT_INSTANCE.valid = false;
    }
}
