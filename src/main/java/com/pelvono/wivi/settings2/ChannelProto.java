/*
 * Holds the descriptor and ChannelIndex's accessor table, which is built from the StatusRequestMsg
 * type with its single Index field.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Descriptor of local_api.proto for ChannelIndex, with its accessor table.
 */
public final class ChannelProto {
    static FileDescriptor descriptor;
    static final FieldAccessorTable channelIndexAccessorTable;

    static {
        new DescriptorAssigner().assignDescriptors(LocalApiProtos.getDescriptor());
        // Order matters: descriptor is read here, right after assignDescriptors has run.
        channelIndexAccessorTable = new FieldAccessorTable(descriptor.findMessageTypeByName("StatusRequestMsg"),
                new String[] {"Index"});
    }
}
