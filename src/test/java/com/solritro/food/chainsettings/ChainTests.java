package com.solritro.food.chainsettings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Small steps the chain-settings tests share. */
final class ChainTests {

	private ChainTests() {
	}

	/** Waits (with the clock moving, for the window's page lock and delayed messages) until cond. */
	static boolean until(final Callable<Boolean> cond) {
		return AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppTestSupport.idle(100);
				return cond.call();
			}
		});
	}

	/** Presses a button of the latest pop-up (Prompt: R.id.prompt_sure, R.id.prompt_close). */
	static void clickPrompt(int buttonId) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			throw new AssertionError("no pop-up showing");
		}
		p.getContentView().findViewById(buttonId).performClick();
		AppTestSupport.idle();
	}

	static boolean finished(final Activity a) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}
}
