/*
 * Parses ChannelIndex bytes by passing the stream and extension registry to ChannelIndex's parsing
 * constructor; AbstractParser builds its parse methods on parsePartialFrom.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * The PARSER of ChannelIndex: reads through its parsing constructor.
 */
final class ChannelIndexParser
        extends AbstractParser<ChannelIndex> {
    @Override
    public ChannelIndex parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        return new ChannelIndex(input, extensionRegistry);
    }
}
