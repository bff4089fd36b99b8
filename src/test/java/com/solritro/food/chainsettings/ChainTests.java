package com.solritro.food.chainsettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Small steps the chain-settings tests share. */
final class ChainTests {

	private ChainTests() {
	}

	/** Waits (with the clock moving, for the window's page lock and delayed messages) until cond. */
	static boolean until(final Callable<Boolean> cond) {
		// Each poll first moves the clock 100 ms, so delayed messages run between checks of cond.
		return AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppTestSupport.idle(100);
				return cond.call();
			}
		});
	}

	/** Presses a button of the latest pop-up (Prompt: R.id.prompt_sure, R.id.prompt_close). */
	static void clickPrompt(int buttonId) {
		// Only the latest pop-up is looked at. A button in an older pop-up that is still showing
		// cannot be reached.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			throw new AssertionError("no pop-up showing");
		}
		p.getContentView().findViewById(buttonId).performClick();
		// Lets the click's handlers run before the caller checks their effect.
		AppTestSupport.idle();
	}

	/** The texts of every item an adapter view's adapter gives. */
	static String itemsText(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		// A null adapter gives an empty string.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(AppTestSupport.texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/**
	 * The row counts of some server tables; restore() drops the rows added since, so a test's own
	 * data does not reach the other tests of the run (they share the server).
	 */
	static Runnable snapshot(final StubServer server, final String... tables) {
		final int[] sizes = new int[tables.length];
		for (int i = 0; i < tables.length; i++) {
			sizes[i] = server.data().table(tables[i]).size();
		}
		return new Runnable() {
			public void run() {
				for (int i = 0; i < tables.length; i++) {
					List<JSONObject> rows = server.data().table(tables[i]);
					// Only rows past the recorded count are removed, from the end. Changes made to
					// earlier rows stay, and a table that shrank is left as it is.
					while (rows.size() > sizes[i]) {
						rows.remove(rows.size() - 1);
					}
				}
			}
		};
	}

	/**
	 * True once the activity is finishing within the wait of until(), e.g. after a confirmed
	 * success prompt.
	 */
	static boolean finished(final Activity a) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}
}
