package com.obrorix.planetmoney;

import android.app.Service;

/**
 * The binder that AudioCacheService returns to the screens bound to it.
 */
public class AudioCacheLocalBinder<T extends Service> extends ServiceBinder {
	/**
	 * T only narrows the type of service that the binder holds.
	 */
	public AudioCacheLocalBinder(T service) {
		super(service);
	}
}
