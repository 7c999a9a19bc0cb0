/*
 * Drives ProgressWebView inside MineOtherAty through its WebViewClient and WebChromeClient
 * callbacks. A load error must show the bundled error page, and Back must step over it. A page
 * that stays loading too long must be switched to the error page. The progress bar must hide at
 * 100.
 */
package com.dd.DefinedView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.dd.MarketAty.AppTest;
import com.dd.MarketAty.MineOtherAty;
import com.dd.MarketAty.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProgressWebViewTest extends AppTest {

	static final String ERROR_PAGE = "file:///android_asset/loadingerror.html";

	@Test
	public void failedOrSlowPageShowsTheErrorPageAndBackSkipsIt() throws Exception {
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1:18080/car/android/list.action?user_id=1");
		MineOtherAty page = Robolectric.buildActivity(MineOtherAty.class, intent).setup().get();
		ProgressWebView web = page.findViewById(R.id.mineother_wv);
		// Opening the asset first makes the test fail early if the error page is not bundled.
		RuntimeEnvironment.getApplication().getAssets().open("loadingerror.html").close();
		WebViewClient client = shadowOf(web).getWebViewClient();

		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:18080/car/android/down.action");
		assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:18080/car/android/down.action", web.errorUrl);
		// With history available, one Back key press is expected to produce two goBack calls and
		// clear the error flag.
		shadowOf(web).setCanGoBack(true);
		web.back(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertFalse(web.error);

		client.onPageStarted(web, "http://127.0.0.1:18080/car/android/list.action?user_id=1", null);
		idleFor(20000);
		web.loadUrl("http://127.0.0.1:18080/car/android/slow.action");
		client.onPageStarted(web, "http://127.0.0.1:18080/car/android/slow.action", null);
		// The assertions bracket the timeout: it is not reached 15 s after the slow page started
		// but is reached by 31 s, with that page's url recorded.
		idleFor(15000);
		assertFalse(web.timeont);
		idleFor(16000);
		assertTrue(web.timeont);
		assertEquals("http://127.0.0.1:18080/car/android/slow.action", web.timeouturl);
		assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());

		// The progress bar is the web view's first child.
		View bar = web.getChildAt(0);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
