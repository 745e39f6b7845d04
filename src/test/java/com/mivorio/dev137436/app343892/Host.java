package com.mivorio.dev137436.app343892;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric, as Android would: keeps one running instance of each
 * started or bound service, connects bindService calls to it, runs the services the app starts
 * and tells the stand-in media player how long each source plays.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

	/** Every data source plays for durationMillis once prepared, as a device finds by decoding it. */
	static void mediaPlaysFor(final int durationMillis) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
			}
		});
	}

	/** The instance Android keeps running for the class, created on first use. */
	<T extends Service> T service(Class<T> cls) {
		Service service = running.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			running.put(cls, service);
		}
		return cls.cast(service);
	}

	/** Lets the app's bindService(intent) reach the running instance of cls. */
	void bindable(Intent intent, Class<? extends Service> cls) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** Delivers pending broadcasts and posts on the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs each service started so far, and those they start in turn, with the main thread idled
	 * between so their broadcasts arrive. An IntentService handles each intent in a new instance,
	 * as after it stopped itself; any other service gets onStartCommand on its running instance.
	 */
	void runStartedServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				service(cls).onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}
}
