package com.pelvono.wivi.settings2;

import a.b.a.r2;

/**
 * Implemented by SignalSample; declares nothing beyond r2.
 */
public interface SignalSampleOrBuilder
        extends r2 {
}
