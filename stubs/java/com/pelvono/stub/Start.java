/*
 * Stand-in for the Android platform's part in starting the app (a launcher, not part of the app):
 * Robolectric creates App from the manifest; this registers the project's own PlasmaService as the
 * "plasma" system service (and calls its systemReady), puts the device on an LTE network, points the app at the stand-in fleet server (prefs serverHost=localhost
 * and serverPort = -Dfleet.port, default 10101, both strings), delivers BOOT_COMPLETED (BootReceiver
 * takes it from the manifest), opens the launcher activity, creates each service and activity the
 * app starts (Robolectric only records startService/startActivity) and prints each screen's view
 * tree, keeps the main looper running in step with the wall clock, sends other apps' broadcasts
 * (each line added to the file -Dstart.broadcasts: "ACTION [KEY=VALUE]", the value a string extra to
 * the line's end), hands the app GPS fixes as the platform's GPS provider would (each line added to
 * the file -Dstart.locations: "LATITUDE LONGITUDE [ALTITUDE] [SPEED]") and prints the app's log. The
 * app's native library directory is where the build puts the native libraries (java.library.path).
 * It runs for -Dstart.seconds (0: until stopped). Run
 * through surefire by the pom's "start" profile, with stubs/bin first on PATH and the trust store of
 * the fleet server.
 */
package com.pelvono.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvono.plasma.PlasmaManager;
import com.pelvono.plasma.PlasmaService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The JDK's TLS, so the trust store given by -Djavax.net.ssl.trustStore is the one used.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private int startId;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowContextImpl baseContext = Shadow.extract(app.getBaseContext());
		PlasmaService plasma = new PlasmaService(app);
		baseContext.setSystemService("plasma", new PlasmaManager(plasma));
		plasma.systemReady();
		// The device is on an LTE network.
		NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
		ShadowConnectivityManager network = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
		network.setActiveNetworkInfo(lte);
		// As the platform does: the directory of the app's native libraries.
		app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
				.putString("serverHost", "localhost")
				.putString("serverPort", System.getProperty("fleet.port", "10101"))
				.commit();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The home screen opens the launcher activity.
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, "com.pelvono.wivi.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		long seconds = Long.getLong("start.seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		ShadowLooper mainLooper = Shadow.extract(Looper.getMainLooper());
		ShadowApplication platform = Shadow.extract(app);
		long last = System.currentTimeMillis();
		RandomAccessFile broadcasts = follow(System.getProperty("start.broadcasts"));
		RandomAccessFile locations = follow(System.getProperty("start.locations"));
		while (System.currentTimeMillis() < end) {
			String line;
			while ((line = broadcasts.readLine()) != null && !line.isBlank()) {
				String[] words = line.trim().split("\\s+", 2);
				if (words.length > 1 && words[1].indexOf('=') < 0) {
					System.out.println("Start: broadcast not understood (ACTION [KEY=VALUE]): " + line);
					continue;
				}
				Intent broadcast = new Intent(words[0]);
				if (words.length > 1) {
					broadcast.putExtra(words[1].substring(0, words[1].indexOf('=')), words[1].substring(words[1].indexOf('=') + 1));
				}
				System.out.println("Start: broadcast " + broadcast + " " + broadcast.getExtras());
				app.sendBroadcast(broadcast);
			}
			while ((line = locations.readLine()) != null && !line.isBlank()) {
				String[] words = line.trim().split("\\s+");
				try {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(words[0]));
					fix.setLongitude(Double.parseDouble(words[1]));
					if (words.length > 2) fix.setAltitude(Double.parseDouble(words[2]));
					if (words.length > 3) fix.setSpeed(Float.parseFloat(words[3]));
					fix.setTime(System.currentTimeMillis());
					fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					System.out.println("Start: location " + fix);
					Shadows.shadowOf(location).simulateLocation(fix);
				} catch (RuntimeException e) {
					System.out.println("Start: location not understood (LATITUDE LONGITUDE [ALTITUDE] [SPEED]): " + line);
				}
			}
			long now = System.currentTimeMillis();
			mainLooper.idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent intent;
			while ((intent = platform.getNextStartedService()) != null) {
				startService(intent);
			}
			while ((intent = platform.getNextStartedActivity()) != null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("Start: activity " + type.getName());
				ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).setup();
				activities.add(activity);
				printViews(activity.get().getWindow().getDecorView(), "  ");
			}
			Thread.sleep(50);
		}
		broadcasts.close();
		locations.close();
		for (ActivityController<? extends Activity> activity : activities) {
			activity.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		mainLooper.idle();
	}

	/** Opens the file for reading from its end on, so only lines added from now on are read. */
	private static RandomAccessFile follow(String name) throws IOException {
		File file = new File(name);
		file.createNewFile();
		RandomAccessFile lines = new RandomAccessFile(file, "r");
		lines.seek(lines.length());
		return lines;
	}

	/** Prints the view tree of a screen as it opens: class, id and text. */
	private static void printViews(View view, String indent) {
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/** As the platform does: the first start creates the service, every start delivers the intent. */
	private void startService(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			System.out.println("Start: service " + name);
			services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, ++startId));
		} else {
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}
}
