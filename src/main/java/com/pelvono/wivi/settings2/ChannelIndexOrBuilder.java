package com.pelvono.wivi.settings2;

import a.b.a.r2;

/**
 * Implemented by ChannelIndex; declares nothing beyond r2.
 */
public interface ChannelIndexOrBuilder
        extends r2 {
}
