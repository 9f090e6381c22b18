/*
 * Receives the built file descriptor, stores it in ChannelProto.descriptor, and returns null so no
 * extension registry is supplied.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.ExtensionRegistry;

final class DescriptorAssigner
        implements InternalDescriptorAssigner {
    @Override
    public ExtensionRegistry assignDescriptors(FileDescriptor root) {
        ChannelProto.descriptor = root;
        return null;
    }
}
