package com.pelvono.wivi.settings2;

import a.b.a.l1;
import a.b.a.m1;
import a.b.a.y1;

/**
 * Sets only ChannelProto.descriptor; assignDescriptors always returns null.
 */
final class DescriptorAssigner
        implements l1 {
    @Override
    public y1 assignDescriptors(m1 root) {
        ChannelProto.descriptor = root;
        return null;
    }
}
