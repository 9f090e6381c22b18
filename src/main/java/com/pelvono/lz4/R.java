package com.pelvono.lz4;

public final class R {
    private R() {
    }
}
