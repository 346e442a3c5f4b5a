package host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's service manager, as a Robolectric shadow of the app's contexts:
 * Robolectric only records started and bound services, so each start, stop, bind and unbind of
 * one of the app's services is also handed to AndroidHost, which runs the real service
 * (startForegroundService goes through startService).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
	@Override
	@Implementation
	protected ComponentName startService(Intent service) {
		final ComponentName name = super.startService(service);
		AndroidHost.startService(service);
		return name;
	}

	@Override
	@Implementation
	protected boolean stopService(Intent service) {
		AndroidHost.stopService(service);
		return super.stopService(service);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
		// Flags are ignored; Android creates the service on bind only with BIND_AUTO_CREATE.
		return AndroidHost.bindService(service, connection) || super.bindService(service, connection, flags);
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection connection) {
		if (!AndroidHost.unbindService(connection)) {
			super.unbindService(connection);
		}
	}
}
