/*
 * Mutable pair of ints; neither constructor sets them, so both start at 0.
 */
package com.pelvono.wivi.statemachine;

class IntPair {
    int first;
    int second;

    IntPair(PlaceholderStateX ignoredParam) {
    }

    private IntPair() {
    }
}
