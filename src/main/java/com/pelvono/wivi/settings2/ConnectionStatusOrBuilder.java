package com.pelvono.wivi.settings2;

import a.b.a.r2;

/**
 * Implemented by ConnectionStatus; declares nothing beyond r2.
 */
public interface ConnectionStatusOrBuilder
        extends r2 {
}
