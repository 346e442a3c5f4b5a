package com.obrorix.planetmoney;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound screen its service; the weak reference lets the service go
 * once it is destroyed.
 */
public class ServiceBinder extends Binder {
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<>(service);
	}
}
