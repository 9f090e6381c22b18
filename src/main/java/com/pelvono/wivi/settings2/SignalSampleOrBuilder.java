package com.pelvono.wivi.settings2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by SignalSample; declares nothing beyond MessageOrBuilder.
 */
public interface SignalSampleOrBuilder
        extends MessageOrBuilder {
}
