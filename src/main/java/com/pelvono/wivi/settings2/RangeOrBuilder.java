package com.pelvono.wivi.settings2;

import a.b.a.r2;

/**
 * Implemented by Range; declares nothing beyond r2.
 */
public interface RangeOrBuilder
        extends r2 {
}
