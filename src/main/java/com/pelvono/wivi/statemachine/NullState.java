/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvono.wivi.statemachine;

class NullState {
}
