/*
 * Defines a Binder that WiFiPriorityService returns from onBind; it ignores the service it is
 * given and adds no methods.
 */
package com.pelvono.wivi.services;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder extends Binder {
    public ServiceBinder(Service service) {
    }
}
