/*
 * Declares a final class in the package that has no members.
 */
package com.pelvono;

public final class NativeConstants {
}
