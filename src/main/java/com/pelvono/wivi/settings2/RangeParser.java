package com.pelvono.wivi.settings2;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * The PARSER of Range: reads through its parsing constructor.
 */
final class RangeParser
        extends AbstractParser<Range> {
    @Override
    public Range parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        return new Range(input, extensionRegistry);
    }
}
