/*
 * Checks that the title bar's lock button opens LockScreen and sets the UserAuth lock flag. A
 * valid password of another user leaves the flag set, keeps the screen open and shows a toast.
 * Only the logged-in cashier's password clears the flag and closes the screen.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LockScreen;
import com.solritro.food.pages.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the title bar locks the screen; only the employee's own password unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	@Before
	public void setUp() {
		// Each test starts from AppTestSupport's reset state.
		AppTestSupport.reset();
	}

	@Test
	public void lockAndUnlockWithTheEmployeesPassword() {
		Index index = AppTestSupport.login(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		index.findViewById(R.id.TitleBar_suopin).performClick();
		LockScreen lock = AppTestSupport.follow(LockScreen.class);
		assertTrue(UserAuth.getIsLock());

		// The owner's password is a real password but not the cashier's.
		unlock(lock, AppTestSupport.OWNER_PASS);
		assertTrue(UserAuth.getIsLock());
		assertFalse(lock.isFinishing());
		assertTrue(AppTestSupport.toastText().contains("密码错误"));

		unlock(lock, AppTestSupport.CASHIER_PASS);
		assertFalse(UserAuth.getIsLock());
		assertTrue(lock.isFinishing());
	}

	private static void unlock(LockScreen lock, String pass) {
		((EditText) lock.findViewById(R.id.sc_pass)).setText(pass);
		lock.findViewById(R.id.sure).performClick();
		// Running pending tasks makes the toast and the finish visible to the checks that follow.
		AppTestSupport.idle();
	}
}
