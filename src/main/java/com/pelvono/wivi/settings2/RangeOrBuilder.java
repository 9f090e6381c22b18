package com.pelvono.wivi.settings2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by Range; declares nothing beyond MessageOrBuilder.
 */
public interface RangeOrBuilder
        extends MessageOrBuilder {
}
