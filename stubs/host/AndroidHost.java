package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that Robolectric leaves to the host. Services: each start or
 * bind of the app's services reaches the real service class, one instance a class while it lives,
 * on the main thread as Android posts it; a service is destroyed once it is stopped, by itself or
 * by stopService, and unbound. Activities: a screen that another starts is launched on top of it,
 * and a finished one gives way to the one below. Device: external storage is mounted, and
 * MediaPlayer's data sources last as long as their WAV audio says. Time: the main looper's clock
 * moves on while the services' threads run.
 */
public final class AndroidHost {
	private static final class Record {
		Service service;
		int lastStartId;
		boolean started;
		final List<ServiceConnection> connections = new ArrayList<>();
	}

	private static Application application;
	private static final Map<String, Record> services = new LinkedHashMap<>();
	private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/** Activities started that are not the app's, such as the share sheet. */
	public static final List<Intent> otherActivities = new ArrayList<>();

	private AndroidHost() {
	}

	/** A new application is a new process: nothing of the last one is kept. */
	private static void checkProcess() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			services.clear();
			activities.clear();
			otherActivities.clear();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowMediaPlayer.setMediaInfoProvider(source ->
					new ShadowMediaPlayer.MediaInfo(wavDurationMillis(ReflectionHelpers.getField(source, "dataSource")), 100));
		}
	}

	private static boolean isAppService(Intent intent) {
		final ComponentName component = intent.getComponent();
		return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static void startService(Intent service) {
		if (isAppService(service)) {
			final Intent intent = new Intent(service);
			post(() -> {
				final Record record = record(intent);
				record.started = true;
				record.service.onStartCommand(intent, 0, ++record.lastStartId);
			});
		}
	}

	static void stopService(Intent service) {
		if (isAppService(service)) {
			post(() -> {
				final Record record = services.get(service.getComponent().getClassName());
				if (record != null) {
					record.started = false;
					destroyIfIdle(record);
				}
			});
		}
	}

	static boolean bindService(Intent service, ServiceConnection connection) {
		if (!isAppService(service)) {
			return false;
		}
		final Intent intent = new Intent(service);
		post(() -> {
			final Record record = record(intent);
			record.connections.add(connection);
			// onBind runs for every bind here; Android calls it once per distinct intent and hands
			// later clients the same binder.
			connection.onServiceConnected(intent.getComponent(), record.service.onBind(intent));
		});
		return true;
	}

	static boolean unbindService(ServiceConnection connection) {
		for (Record record : services.values()) {
			if (record.connections.contains(connection)) {
				post(() -> {
					record.connections.remove(connection);
					destroyIfIdle(record);
				});
				return true;
			}
		}
		return false;
	}

	private static Record record(Intent intent) {
		checkProcess();
		final String className = intent.getComponent().getClassName();
		Record record = services.get(className);
		if (record == null) {
			record = new Record();
			try {
				// Attached by Robolectric; onCreate is called here, as ServiceController.create()
				// would also run the main thread's queue meanwhile.
				record.service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(className, record);
			record.service.onCreate();
		}
		return record;
	}

	private static void destroyIfIdle(Record record) {
		// onUnbind is never called here; Android calls it once the last client unbinds.
		if (!record.started && record.connections.isEmpty() && services.values().remove(record)) {
			record.service.onDestroy();
		}
	}

	/**
	 * Ends the process, as a test ends: the services are destroyed (a download stops at its next
	 * report, or when its host goes) and their worker threads, and any file deleter's, are waited
	 * for, so that nothing of this process reports into the next. What they post to the main thread
	 * meanwhile is dropped with it.
	 */
	public static void shutdown() {
		for (Record record : new ArrayList<>(services.values())) {
			services.values().remove(record);
			record.service.onDestroy();
		}
		activities.clear();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("IntentService[") || thread.getName().equals("FileDeleter")) {
				try {
					thread.join(20000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (thread.isAlive()) {
					throw new IllegalStateException(thread.getName() + " still runs");
				}
			}
		}
	}

	/** The running instance of an app service, or null. */
	public static <T extends Service> T service(Class<T> serviceClass) {
		final Record record = services.get(serviceClass.getName());
		return record != null ? serviceClass.cast(record.service) : null;
	}

	/** stopSelf(id) stops a service only when id is its latest start, as on Android. */
	private static void applySelfStops() {
		for (Record record : new ArrayList<>(services.values())) {
			final ShadowService shadow = shadowOf(record.service);
			if (shadow.isStoppedBySelf()) {
				final int id = shadow.getStopSelfId();
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				ReflectionHelpers.setField(shadow, "stopSelfId", 0);
				if (id == 0 || id >= record.lastStartId) {
					record.started = false;
					destroyIfIdle(record);
				}
			}
		}
	}

	/** Launches the app's screen for an intent, on top of the current one. */
	public static Activity launch(Intent intent) {
		checkProcess();
		final ActivityController<? extends Activity> below = activities.peek();
		if (below != null) {
			below.pause();
		}
		final ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		if (below != null) {
			below.stop();
		}
		activities.push(controller);
		return controller.get();
	}

	/** The screen on top. */
	public static Activity current() {
		return activities.isEmpty() ? null : activities.peek().get();
	}

	/** Recreates the screen on top, as a configuration change does. */
	public static Activity recreate() {
		return activities.peek().recreate().get();
	}

	private static void applyActivityChanges() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (!isAppActivity(started)) {
				otherActivities.add(started);
			} else if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && inStack(started)) {
				// Screens uncovered on the way are restarted and resumed, and the target keeps its
				// instance and gets no new intent; Android recreates a standard target unless
				// FLAG_ACTIVITY_SINGLE_TOP is set.
				while (!activities.peek().get().getComponentName().equals(started.getComponent())) {
					activities.pop().pause().stop().destroy();
					activities.peek().restart().resume();
				}
			} else {
				launch(started);
			}
		}
		while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty()) {
				activities.peek().restart().resume();
			}
		}
	}

	private static boolean isAppActivity(Intent intent) {
		return intent.getComponent() != null
				&& intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static boolean inStack(Intent intent) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (controller.get().getComponentName().equals(intent.getComponent())) {
				return true;
			}
		}
		return false;
	}

	/** Runs what the main thread has to do now, and what the app asked of Android meanwhile. */
	public static void idle() {
		checkProcess();
		// Three rounds only: what the last round starts waits for the next idle; Android keeps
		// handling it.
		for (int round = 0; round < 3; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			applySelfStops();
			applyActivityChanges();
		}
	}

	/**
	 * Lets the app run, its clock moving with real time, until the condition holds; false when it
	 * does not within the timeout.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Lets the app run for the given time, its clock keeping pace with real time. */
	public static void run(long millis) {
		for (long done = 0; done < millis; done += 100) {
			idle();
			final long step = Math.min(100, millis - done);
			sleep(step);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
		idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The length of a WAV file or address, from its header. */
	static int wavDurationMillis(String source) {
		try (InputStream stream = source.startsWith("http") ? new URL(source).openStream() : new FileInputStream(source)) {
			final byte[] header = new byte[44];
			new DataInputStream(stream).readFully(header);
			final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			// Only a plain 44-byte WAV header is read: 80000 data bytes at 8000 bytes/s give 10000
			// ms, where MediaPlayer reads any format it supports.
			return (int) (buffer.getInt(40) * 1000L / buffer.getInt(28));
		} catch (IOException e) {
			throw new IllegalArgumentException("No audio at " + source, e);
		}
	}
}
