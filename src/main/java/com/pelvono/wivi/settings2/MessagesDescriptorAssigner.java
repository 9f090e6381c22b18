/*
 * Records a protobuf file descriptor in MessagesProto's static field; MessagesProto's static
 * initializer calls it with LocalApiProtos' descriptor before building its accessor tables.
 */
package com.pelvono.wivi.settings2;

import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner;
import com.google.protobuf.ExtensionRegistry;

/**
 * Sets only MessagesProto.descriptor; assignDescriptors always returns null.
 */
final class MessagesDescriptorAssigner
        implements InternalDescriptorAssigner {
    @Override
    public ExtensionRegistry assignDescriptors(FileDescriptor root) {
        MessagesProto.descriptor = root;
        // A null registry tells protobuf there are no extensions to register.
        return null;
    }
}
