package com.solritro.food.stock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Small steps the stock tests share. */
final class Stock {

	static final int M = 10001, S = 101;

	private Stock() {
	}

	/** Waits, with the clock moving (the app's delayed messages), until cond holds. */
	static void until(final Callable<Boolean> cond, String what) {
		if (!AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppTestSupport.idle(100);
				return cond.call();
			}
		})) {
			throw new AssertionError("timed out: " + what);
		}
	}

	/** Presses a button of the latest pop-up (R.id.prompt_sure, R.id.prompt_close). */
	static void clickPrompt(int buttonId) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			throw new AssertionError("no pop-up showing");
		}
		p.getContentView().findViewById(buttonId).performClick();
		AppTestSupport.idle();
	}

	/** Presses the close button of the latest pop-up when one with it is showing. */
	static void closePrompt() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing() && p.getContentView().findViewById(com.solritro.food.pages.R.id.prompt_close) != null) {
			p.getContentView().findViewById(com.solritro.food.pages.R.id.prompt_close).performClick();
			AppTestSupport.idle();
		}
	}

	/** Opens Main from Index on a module and left-menu class, as the home menus do. */
	static Main openMain(Index index, int module, String cls) {
		Intent it = new Intent(index, Main.class);
		it.putExtra(Main.MODULE_KEY, module);
		it.putExtra(Main.CLASS_KEY, cls);
		index.startActivity(it);
		Main main = AppTestSupport.follow(Main.class);
		AppTestSupport.idle(600);
		return main;
	}

	/** The view of Main's right-pane screen, once it is the one of the class named. */
	static View rightPane(final Main main, final String simpleName) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = main.getFragmentManager().findFragmentById(com.solritro.food.pages.R.id.main_RightMain);
				return f != null && f.getClass().getSimpleName().equals(simpleName) && f.getView() != null;
			}
		}, simpleName + " shown");
		return main.getFragmentManager().findFragmentById(com.solritro.food.pages.R.id.main_RightMain).getView();
	}

	/** Waits until the list holds n rows. */
	static void rows(final ListView list, final int n) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		}, n + " rows (has " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getCount() + "") + ")");
	}

	/** The view of the list's row whose texts contain text. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (AppTestSupport.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError(text + " is not listed");
	}

	/** Waits until the window finishes, then destroys it as the system does. */
	static void closed(final ActivityController<? extends Activity> c) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return c.get().isFinishing();
			}
		}, c.get().getClass().getSimpleName() + " finishes");
		c.pause().stop().destroy();
		AppTestSupport.idle();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}
}
