package com.pelvono.wivi.settings2;

import com.google.protobuf.MessageOrBuilder;

/**
 * Implemented by ConnectionStatus; declares nothing beyond MessageOrBuilder.
 */
public interface ConnectionStatusOrBuilder
        extends MessageOrBuilder {
}
