package com.pelvono.wivi.settings2;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * The PARSER of SignalSample: reads through its parsing constructor.
 */
final class SignalSampleParser
        extends AbstractParser<SignalSample> {
    @Override
    public SignalSample parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        return new SignalSample(input, extensionRegistry);
    }
}
