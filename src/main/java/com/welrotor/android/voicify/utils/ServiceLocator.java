package com.welrotor.android.voicify.utils;

import android.os.IBinder;

/**
 * Reaches hidden system services: the binder that android.os.ServiceManager gives for a service
 * name, turned into its interface by the named stub class's asInterface. Both are found by
 * reflection, and any failure is rethrown unchecked.
 */
public class ServiceLocator {

    public static Object getServiceStub(String serviceName, String stubClassName) {
        try {
            Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, serviceName);
            return Class.forName(stubClassName)
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
