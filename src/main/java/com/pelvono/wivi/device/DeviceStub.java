/*
 * Empty package-private class; it declares no fields or methods.
 */
package com.pelvono.wivi.device;

class DeviceStub {
}
