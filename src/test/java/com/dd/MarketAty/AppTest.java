package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dd.Fragment.MainInterfaceFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;

/** Starts the backend stand-in for each test and resets the app's static state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public abstract class AppTest {

	/** The backend's address, the string uri_prefix. */
	public static final String PREFIX = "http://127.0.0.1:18080";

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		backend.start();
		// These statics outlive each test in the same JVM, so each test starts from logged-out
		// defaults.
		LoginAty.USER_ID = 0;
		LoginAty.USER_NAME = "";
		LoginAty.Cookie = "";
		LoginAty.Cookiename = "";
		MainAty.LOGIN = false;
		MainAty.TOGIVE = false;
		MainAty.toupdate = true;
		LogoAty.isFirstIn = false;
		MainInterfaceFragment.Latitude = 0;
		MainInterfaceFragment.Longitude = 0;
		MainInterfaceFragment.address = null;
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper, its clock moving on, until the condition holds, as replies arrive from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		// The loop is capped at 15 s of wall time. Each pass moves the looper clock 20 ms, then
		// sleeps 20 ms so that other threads can post their replies.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idleFor(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a while of real time, so that replies which may come have come. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This waits in real time, not looper time, so replies from other threads get the chance
		// to arrive.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static void toast(String text) {
		waitFor(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Pulls a PullToRefreshView down (its content at the top) or up (at the bottom), then waits out its delay. */
	public static void pull(View view, boolean down) {
		// The content is scrolled to the top (0), or past its end (1 << 20 = 1048576) so that it
		// ends at its bottom.
		idleFor(100);
		((ViewGroup) view).getChildAt(0).scrollTo(0, down ? 0 : 1 << 20);
		// The pull covers 200 px: 100 to 300 going down, 300 to 100 going up. Both moves lie well
		// past the touch slop, and the release keeps dy at ±200, so the listener fires.
		float from = down ? 100 : 300, to = down ? 300 : 100;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, (from + to) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, to, 0));
		// This waits out the refresh delay on the looper clock.
		idleFor(1000);
	}

	/** Opens a tab of the main screen and lets its fragment take its place. */
	static void open(MainAty main, int tab) {
		main.findViewById(tab).performClick();
		// Fragment commits are posted, so this runs them before the caller checks the fragment.
		main.getSupportFragmentManager().executePendingTransactions();
	}

	/** Presses and releases a key on the screen, as the device delivers it. */
	public static void press(Activity screen, int keyCode) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Waits for the activity that the app starts next and checks its class. */
	public static Intent next(Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// checked once.
		waitFor(() -> (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Builds the activity that the app starts next. */
	public static <T extends Activity> T follow(Class<T> expected) {
		return Robolectric.buildActivity(expected, next(expected)).setup().get();
	}
}
