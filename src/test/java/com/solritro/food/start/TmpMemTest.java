package com.solritro.food.start;

import com.solritro.food.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpMemTest {
	@Test public void a() { run(); }
	@Test public void b() { run(); }
	@Test public void c() { run(); }
	@Test public void d() { run(); }
	@Test public void e() { run(); }
	@Test public void f() { run(); }

	private void run() {
		AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		for (int i = 0; i < 3; i++) { System.gc(); }
		Runtime r = Runtime.getRuntime();
		System.out.println("MEM used MB " + (r.totalMemory() - r.freeMemory()) / 1048576 + " threads " + Thread.activeCount());
	}
}
