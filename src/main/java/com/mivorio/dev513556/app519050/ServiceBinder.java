package com.mivorio.dev513556.app519050;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; callers cast it and take the service from serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
