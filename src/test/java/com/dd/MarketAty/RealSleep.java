package com.dd.MarketAty;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Makes the carousel thread's SystemClock.sleep wait for real instead of spinning. */
@Implements(SystemClock.class)
public class RealSleep extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Catching the interrupt cleared the flag; set it again so the caller can still see
			// it.
			Thread.currentThread().interrupt();
		}
	}
}
