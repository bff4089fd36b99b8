/*
 * Checks that the Register and Forget links on Login each open an activity whose WebView loads the
 * matching Config address. Loading is polled through the WebView shadow's last loaded address.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.Config;
import com.solritro.food.pages.Forget;
import com.solritro.food.pages.Login;
import com.solritro.food.pages.R;
import com.solritro.food.pages.Register;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: Register and Forget password open their web pages from the Login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterForgetTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void registerAndForgetLoadTheirAddresses() {
		// The Login screen is opened without logging in.
		Login login = AppTestSupport.loginScreen();

		login.findViewById(R.id.login_register).performClick();
		assertTrue(loads(AppTestSupport.follow(Register.class), Config._URL_LSALE_REGISTER));

		// The same Login is reused after Register has opened.
		login.findViewById(R.id.login_forget).performClick();
		assertTrue(loads(AppTestSupport.follow(Forget.class), Config._URL_LSALE_FORGET));
	}

	private static boolean loads(final Activity page, final String url) {
		return AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll first moves the clock by 300 ms so the page can start loading, then
				// compares the shadow's last loaded address exactly.
				AppTestSupport.idle(300);
				return url.equals(shadowOf((WebView) page.findViewById(R.id.mwebview)).getLastLoadedUrl());
			}
		});
	}
}
