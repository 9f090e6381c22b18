/*
 * Memberless marker type for the callbacks object that libicb.setCallbacks takes.
 */
package com.pelvono.icb;

public interface IcbCallback {
}
