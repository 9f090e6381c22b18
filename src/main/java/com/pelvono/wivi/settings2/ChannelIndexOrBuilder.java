package com.pelvono.wivi.settings2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by ChannelIndex; declares nothing beyond MessageOrBuilder.
 */
public interface ChannelIndexOrBuilder
        extends MessageOrBuilder {
}
