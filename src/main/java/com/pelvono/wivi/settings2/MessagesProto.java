package com.pelvono.wivi.settings2;

import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Descriptor of local_api.proto for Range, SignalSample and ConnectionStatus, with their accessor
 * tables. Each table joins a message of the file to the getter names of the hand-written class.
 */
public final class MessagesProto {
    static FileDescriptor descriptor;
    static final FieldAccessorTable rangeAccessorTable;
    static final FieldAccessorTable signalSampleAccessorTable;
    static final FieldAccessorTable connectionStatusAccessorTable;

    static {
        new MessagesDescriptorAssigner().assignDescriptors(LocalApiProtos.getDescriptor());
        rangeAccessorTable = new FieldAccessorTable(descriptor.findMessageTypeByName("PendingUploadsMsg"),
                new String[] {"Minimum", "Maximum", "Step", "Count"});
        signalSampleAccessorTable = new FieldAccessorTable(descriptor.findMessageTypeByName("DeviceStatusMsg"),
                new String[] {"Index", "Value", "Threshold", "Valid"});
        connectionStatusAccessorTable = new FieldAccessorTable(descriptor.findMessageTypeByName("ConnectionStatusMsg"),
                new String[] {"Enabled", "ConnectionType", "Label", "Description", "Mode", "Availability"});
    }
}
