package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welberex.activities.MainTabActivity;
import com.welberex.activities.SplashScreenActivity;
import com.welberex.service.ConnectionService;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.stubs.CatalogueServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to the caller: binding ConnectionService, building
 * started activities from their intents, running the main looper while the app's threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	protected static CatalogueServer server;
	protected Application app;
	private DownloadingService downloadingService;
	protected ActivityController<MainTabActivity> main;

	protected static void startServer() throws IOException {
		startServer(new File("stubs/server"));
	}

	protected static void startServer(File dataFolder) throws IOException {
		server = CatalogueServer.fromAppSettings(dataFolder);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Before
	public void bindConnectionService() {
		app = RuntimeEnvironment.getApplication();
		ConnectionService service = Robolectric.setupService(ConnectionService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectionService.class),
				service.onBind(null));
	}

	/** Runs the main looper until the condition holds, as Android would while the app's threads work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Marks a package installed on the device at the given version. */
	public void installPackage(String apkId, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = apkId;
		info.versionName = version;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public Intent nextStarted() {
		Intent[] next = new Intent[1];
		waitFor("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Launches the app and returns the main screen the splash moves on to. */
	public MainTabActivity startApp() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent intent = nextStarted();
		splash.pause();
		main = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
		// Android's TabHost puts each tab's indicator in the tab bar; Robolectric's leaves that out.
		TabHost host = main.get().getTabHost();
		for (int label : new int[] { R.string.available, R.string.installed_applications, R.string.browse }) {
			View indicator = shadowOf(shadowOf(host).getSpecByTag(app.getString(label))).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			host.getTabWidget().addView(indicator);
		}
		return main.get();
	}

	/** Builds and shows the activity of a tab from its intent, which the host leaves undone here. */
	public static <T extends Activity> T tab(MainTabActivity main, int label, Class<T> type) {
		return show(type, tabIntent(main, label));
	}

	public static Intent tabIntent(MainTabActivity main, int label) {
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(main.getString(label));
		return shadowOf(spec).getContentAsIntent();
	}

	/** Waits for the app's next DownloadingService command and runs it, as the host would. */
	public Intent runNextService() {
		Intent[] next = new Intent[1];
		waitFor("a download command", () -> {
			while ((next[0] = shadowOf(app).getNextStartedService()) != null) {
				if (DownloadingService.class.getName().equals(next[0].getComponent().getClassName())) {
					return true;
				}
			}
			return false;
		});
		if (downloadingService == null) {
			downloadingService = Robolectric.setupService(DownloadingService.class);
		}
		downloadingService.onStartCommand(next[0], 0, 1);
		return next[0];
	}

	/** Clicks a list row and shows the detail screen it opens, which must be of the given type. */
	public <T extends Activity> T open(Activity list, int position, Class<T> type) {
		row(list, position).performClick();
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return show(type, intent);
	}

	/** The row view a list screen shows at a position. */
	public static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.games_act_listView);
		return list.getAdapter().getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Builds and shows the activity an intent starts, as the host would. */
	public static <T extends Activity> T show(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
