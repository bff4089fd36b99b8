package com.solritro.food;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.First;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LodingDataActivity;
import com.solritro.food.pages.Login;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.TitleBar;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.DownLoadDataService;
import com.solritro.food.pages.lib.InitData;
import com.solritro.food.pages.lib.Prompt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Shared test support: the stub server, the app started from First, login through the real Login
 * screen, and screens opened the way the menus open them.
 *
 * Use: call {@link #server()} (or {@link #reset()}) first in each test, before any app class is
 * touched, because Ini reads the server address once when it is loaded. Then e.g.
 * <pre>
 *   Index index = AppTestSupport.login("13800000001", "111111");
 *   Main main = AppTestSupport.openModule(index, R.id.index_product);
 * </pre>
 * Background threads of the app post to the main looper; {@link #waitFor} runs the main looper
 * and polls until a condition holds (bounded).
 */
public final class AppTestSupport {

	public static final String OWNER = "13800000001", OWNER_PASS = "111111";
	public static final String CASHIER = "13800000002", CASHIER_PASS = "222222";
	public static final String DELIVERY = "13800000003", DELIVERY_PASS = "333333";
	public static final String MANAGER = "13800000004", MANAGER_PASS = "444444";

	/** Longest wait for the app's network and database threads. */
	public static final long WAIT_MS = 20000;

	private static StubServer sServer;
	private static int sPort;
	/** The one instance of each activity of launch mode singleTask (Index), by class name. */
	private static final Map<String, ActivityController<?>> sSingleTask = new HashMap<String, ActivityController<?>>();

	private AppTestSupport() {
	}

	/**
	 * The stub server, started once per JVM (class loader) on a free loopback port; sets the
	 * system property food.server that Ini reads.
	 */
	public static synchronized StubServer server() {
		if (sServer == null) {
			try {
				// Port 0 lets the system choose a free port. It is kept in sPort so restartServer
				// can bind the address Ini already holds.
				sServer = StubServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException("stub server did not start", e);
			}
			sPort = sServer.port();
			System.setProperty("food.server", "http://127.0.0.1:" + sPort + "/");
		}
		// Ini reads food.server only once. If Ini was loaded first, it points elsewhere, and every
		// later call would miss this server.
		if (!Ini._API_SERVER_CHAIN.startsWith(System.getProperty("food.server"))) {
			throw new IllegalStateException("Ini was loaded before AppTestSupport.server(): " + Ini._API_SERVER_CHAIN);
		}
		return sServer;
	}

	/** Stops the stub server (the app then finds it unreachable) until {@link #restartServer()}. */
	public static synchronized void stopServer() {
		// Going through server() means a call made before any start starts the server and then
		// stops it.
		server().stop();
	}

	/** Starts the server again on the same port with the data it had. */
	public static synchronized void restartServer() {
		try {
			// server() must have run first, or sServer is null. The old data is passed on, so rows
			// added before the stop survive the restart.
			sServer = StubServer.start(sPort, sServer.data());
		} catch (IOException e) {
			throw new IllegalStateException("stub server did not restart", e);
		}
	}

	/**
	 * A fresh app state: server running, external storage mounted (the app keeps its database
	 * there), nobody logged in, the local database removed so the next login downloads it anew.
	 */
	public static StubServer reset() {
		StubServer s = server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without this, follow would bring back an Index from an earlier test instead of building
		// a new one.
		sSingleTask.clear();
		UserAuth.initValue();
		UserAuth.setLockState(false);
		UserAuth.setContext(RuntimeEnvironment.getApplication());
		// static locks the app releases with delayed messages, which a test's end drops
		setStatic(WindowActivity.class, "isEndTransaction", Boolean.TRUE);
		setStatic(TitleBar.class, "mEventClick", Boolean.TRUE);
		setStatic(Prompt.class, "mPrompt", null);
		// The database is closed before its file is deleted, so the next login opens a new file
		// rather than the old handle.
		DatabaseManager.dbDestory();
		new File(DatabaseHelper.getDbPath() + DatabaseHelper.getDbName()).delete();
		// threads of earlier tests that wait in a Looper (DownLoadDataService's) end
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The main looper is kept. quitSafely still runs the messages already due on the other
			// loopers.
			if (looper != Looper.getMainLooper()) {
				looper.quitSafely();
			}
		}
		return s;
	}

	/**
	 * Fields are looked up by name, so renaming one in the app fails here with
	 * IllegalStateException.
	 */
	private static void setStatic(Class<?> cls, String field, Object value) {
		try {
			java.lang.reflect.Field f = cls.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	//* looper and waiting *//

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the clock by ms, running what falls due (the app's delayed messages). */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper and polls (at most WAIT_MS) until cond is true; false on time-out. */
	public static boolean waitFor(Callable<Boolean> cond) {
		// The bound is wall time. idle() does not move the looper clock, so a condition that waits
		// on a delayed message must advance it itself, as Bills.waitUntil does.
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			idle();
			try {
				// A null or false answer means "not yet". The condition is always checked at least
				// once, even after the deadline.
				if (Boolean.TRUE.equals(cond.call())) {
					return true;
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt is restored for the caller, and the wait counts as a time-out.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	//* activities and services *//

	/** The next activity the app started, if any (not removed). */
	public static Intent peekStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/**
	 * Takes the activities the app started, in order, until one of class cls (waiting for it);
	 * creates, starts and resumes that one with its intent, or, for launch mode singleTask (Index),
	 * hands the intent to the instance there.
	 */
	public static <T extends Activity> T follow(Class<T> cls) {
		return controller(cls).get();
	}

	/** As {@link #follow}, giving the controller (to pause or destroy it). */
	public static <T extends Activity> ActivityController<T> controller(final Class<T> cls) {
		final Intent[] found = new Intent[1];
		boolean ok = waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent it;
				// Each intent taken here is removed. Intents of other classes that come before the
				// match are lost, so screens must be followed in the order the app starts them.
				while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) {
						found[0] = it;
						return true;
					}
				}
				return false;
			}
		});
		if (!ok) {
			throw new AssertionError("the app did not start " + cls.getSimpleName());
		}
		@SuppressWarnings("unchecked")
		ActivityController<T> c = (ActivityController<T>) sSingleTask.get(cls.getName());
		// A held instance is reused only while it is alive. A finished or destroyed one is
		// replaced by a new build.
		if (c != null && !c.get().isFinishing() && !c.get().isDestroyed()) {
			// brought back to the front, as the system does
			c.pause().stop().newIntent(found[0]).restart().resume();
		} else {
			c = Robolectric.buildActivity(cls, found[0]).setup();
			// Only singleTask activities are remembered. Any other class gets a new instance on
			// every follow.
			if (launchMode(cls) == ActivityInfo.LAUNCH_SINGLE_TASK) {
				sSingleTask.put(cls.getName(), c);
			}
		}
		idle();
		return c;
	}

	private static int launchMode(Class<?> cls) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager()
					.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the service the app last asked to start of class cls (onCreate, onStartCommand with the
	 * app's intent); null when the app started none.
	 */
	public static <T extends Service> T runService(Class<T> cls) {
		Intent found = null;
		// The loop keeps the last match, so the latest start request wins.
		for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName())) {
				found = it;
			}
		}
		if (found == null) {
			return null;
		}
		// Flags 0 and start id 1 make a single first start.
		return Robolectric.buildService(cls, found).create().startCommand(0, 1).get();
	}

	//* start, login, screens *//

	/** Starts the app from its launcher activity First; returns the Index it opens. */
	public static Index launch() {
		Robolectric.buildActivity(First.class).setup();
		return follow(Index.class);
	}

	/** Starts the app and opens its Login screen (Index sends a logged-out user there). */
	public static Login loginScreen() {
		launch();
		return follow(Login.class);
	}

	/** Types user and password into the Login screen and presses its login button. */
	public static void typeAndSubmit(Login login, String user, String pass) {
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(pass);
		login.findViewById(R.id.login_submit_login).performClick();
	}

	/**
	 * Logs in from a fresh start: First, Index, Login; the first login of the device runs
	 * InitData (device id and first download) and hands its result back to Login; then
	 * LodingDataActivity runs the data download and opens Index, whose home menu is loaded.
	 * Returns that Index.
	 */
	public static Index login(String user, String pass) {
		reset();
		return loginWith(loginScreen(), user, pass);
	}

	/** As {@link #login}, on a Login screen already open. */
	public static Index loginWith(final Login login, String user, String pass) {
		idle(600);
		typeAndSubmit(login, user, pass);
		// the login thread answers through Login's handler: either InitData (first login) or
		// LodingDataActivity (the device has data) is started
		boolean started = waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return peekStarted() != null;
			}
		});
		if (!started) {
			throw new AssertionError("login of " + user + " started nothing; prompt: " + promptText());
		}
		// peekStarted does not remove the intent, so follow and controller below still find it.
		String next = peekStarted().getComponent().getClassName();
		if (next.equals(InitData.class.getName())) {
			// The same request intent must be passed to receiveResult for Login to match it.
			Intent request = peekStarted();
			final InitData init = follow(InitData.class);
			if (!waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return init.isFinishing();
				}
			})) {
				throw new AssertionError("InitData did not finish");
			}
			// The finished activity's result is handed back to Login by hand, with its result code
			// and intent.
			shadowOf(login).receiveResult(request, shadowOf(init).getResultCode(), shadowOf(init).getResultIntent());
			idle();
		}
		ActivityController<LodingDataActivity> loading = controller(LodingDataActivity.class);
		// The download service is run here explicitly from the app's last start request.
		runService(DownLoadDataService.class);
		Index index = follow(Index.class);
		// it has finished: the system ends it, and its receiver with it (a later login's download
		// would else open Index once more)
		loading.pause().stop().destroy();
		idle(600);
		return index;
	}

	/**
	 * The owner's purchase home (IndexPurchase), reached as the README says: the manager logs in
	 * and out (设置, 关于, 退出登录), then the owner logs in on the same Index.
	 */
	public static Index purchaseHome() {
		Main setting = openModule(login(MANAGER, MANAGER_PASS), R.id.index_setting);
		clickLeftMenu(setting, R.id.LeftMenu_aboutus);
		setting.findViewById(R.id.au_logout).performClick();
		// Logging out opens Login, and follow takes that screen.
		return loginWith(follow(Login.class), OWNER, OWNER_PASS);
	}

	/** Clicks a home-menu icon of Index (e.g. R.id.index_product) and returns the Main it opens, with its left menu built. */
	public static Main openModule(Index index, int iconId) {
		index.findViewById(iconId).performClick();
		return openedMain();
	}

	/** The Main the app has just started, with its left menu built. */
	public static Main openedMain() {
		Main main = follow(Main.class);
		idle(600);
		return main;
	}

	/** Checks a left-menu item of Main (e.g. R.id.LeftMenu_productlist), as a tap does; its screen goes to the right pane. */
	public static void clickLeftMenu(Main main, int itemId) {
		main.findViewById(itemId).performClick();
		idle();
	}

	/**
	 * Opens a pop-up screen in WindowActivity as the app's screens do: class name under
	 * WindowActivity.CLASS_KEY and the arguments under WindowActivity.PARAMETER.
	 */
	public static WindowActivity openWindow(String className, Bundle args) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WindowActivity.class);
		it.putExtra(WindowActivity.CLASS_KEY, className);
		if (args != null) {
			it.putExtra(WindowActivity.PARAMETER, args);
		}
		WindowActivity w = Robolectric.buildActivity(WindowActivity.class, it).setup().get();
		idle();
		return w;
	}

	/**
	 * Delivers a push text message to the app the way the XG push service does (see the stand-in
	 * XGPushBaseReceiver): a broadcast to its receiver, customContent the message's JSON.
	 */
	public static void push(String customContent) {
		Intent it = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
		// Setting the package limits the broadcast to this app's own receivers.
		it.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		it.putExtra(XGPushBaseReceiver.EXTRA_TITLE, "");
		it.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "");
		it.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
		RuntimeEnvironment.getApplication().sendBroadcast(it);
		idle();
	}

	//* reading the screen *//

	/** The texts of the latest pop-up (SinglePrompt, Prompt, ...), "" when none is showing. */
	public static String promptText() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (w == null || !w.isShowing()) {
			return "";
		}
		return texts(w.getContentView());
	}

	/** The content view of the latest pop-up window (menus, tips), to click its items. */
	public static View popupView() {
		idle();
		// A pop-up must have been shown before this call; with none, this throws
		// NullPointerException.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The text of the latest toast (LSToast draws its own view), "" when none. */
	public static String toastText() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (t == null) {
			return "";
		}
		// A toast with its own view is read from that view; otherwise its plain text is used.
		return t.getView() != null ? texts(t.getView()) : String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** The texts of the visible TextViews (buttons and fields too) under view, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Invisible and gone views are skipped, and their children with them.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(t).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Sends one signed act to the stub server as the app does; the answer {state, mesg}. */
	public static JSONObject call(String act, JSONObject p) throws Exception {
		String json = p.toString();
		// Only the JSON is URL-encoded; act is used as given. The signature is made over the raw
		// JSON, not its encoded form.
		URL url = new URL(System.getProperty("food.server") + "chain?act=" + act + "&p=" + URLEncoder.encode(json, "UTF-8")
				+ "&sign=" + stubserver.StubServer.sign(act, json));
		// A non-2xx answer throws IOException here, and a body that is not JSON throws when it is
		// parsed below.
		InputStream in = url.openConnection().getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return new JSONObject(body);
	}
}
