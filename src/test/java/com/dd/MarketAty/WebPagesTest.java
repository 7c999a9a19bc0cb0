/*
 * Tests the app's web-view screens by building each with url and title extras and feeding links
 * straight to its WebViewClient. Each test then checks the URL the screen loads, the screen it
 * starts, whether it finishes, the session cookie and the js_invoke bridge. signIn runs before
 * every test and sets LoginAty's static user fields, so pages open as user 1 with phone
 * 13800000001.
 */
package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.dd.DefinedView.ProgressWebView;
import com.dd.Tools.JsMethod;

import cn.sharesdk.framework.ShareSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WebPagesTest extends AppTest {

	@Before
	public void signIn() {
		LoginAty.USER_ID = 1;
		LoginAty.USER_NAME = "13800000001";
		LoginAty.Cookie = "abc; domain=127.0.0.1";
		LoginAty.Cookiename = "JSESSIONID";
		// Clearing the latest dialog keeps a dialog from an earlier test from being read as this
		// test's dialog.
		ShadowAlertDialog.reset();
		// as MainAty does at the app's start
		ShareSDK.initSDK(RuntimeEnvironment.getApplication());
	}

	/**
	 * A null title is passed through as an extra as it is.
	 */
	static <T extends Activity> T open(Class<T> screen, String url, String title) {
		Intent intent = new Intent().putExtra("url", url).putExtra("title", title);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void link(ProgressWebView web, String url) {
		// Hands the URL to the page's WebViewClient as if a link on the page were followed.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static String loaded(ProgressWebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	static void signedIn(String url) {
		// The static cookie set in signIn must be in the cookie manager for that URL.
		assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID=abc"));
	}

	/** A link to another site opens in the browser, away from the page's script bridge. */
	static void outside(ProgressWebView web) {
		String shown = loaded(web);
		link(web, "https://www.example.com/news");
		// The browser intent is the next recorded start, and the web view must stay on the page it
		// already showed.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/news", browser.getDataString());
		assertEquals(shown, loaded(web));
	}

	@Test
	public void warePageOpensSignedInAndRoutesItsLinks() {
		String hot = PREFIX + "/car/android/toHot.action";
		BusinessesAty page = open(BusinessesAty.class, hot, "热点");
		ProgressWebView web = page.findViewById(R.id.businesses_wv);
		assertEquals(hot, loaded(web));
		signedIn(hot);
		TextView title = page.findViewById(R.id.businesses_title);
		assertEquals("热点", title.getText().toString());

		link(web, PREFIX + "/car/android/record.action?user_id=1");
		// Record and address links change the title bar to match the page.
		assertEquals("兑换记录", title.getText().toString());
		link(web, PREFIX + "/car/android/shAddress.action?user_id=1");
		assertEquals("修改收货地址", title.getText().toString());
		// An empty check.action type is filled in by the page: 1 on toHot.action, 2 plus the
		// position on toNear.action, and 0 on toClass.action below.
		link(web, PREFIX + "/car/android/check.action?type=");
		assertEquals(PREFIX + "/car/android/check.action?type=1", loaded(web));
		link(web, PREFIX + "/car/android/other.action");
		assertEquals(PREFIX + "/car/android/other.action", loaded(web));
		outside(web);
		// The back button returns the web view to the starting page; the back key then finishes
		// the screen.
		page.findViewById(R.id.businesses_back_btn).performClick();
		assertEquals(hot, loaded(web));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());

		// Worked example: latitude 39.9 and longitude 116.4 come back appended as
		// userlati=39.9&userlong=116.4.
		com.dd.Fragment.MainInterfaceFragment.Latitude = 39.9;
		com.dd.Fragment.MainInterfaceFragment.Longitude = 116.4;
		ProgressWebView near = open(BusinessesAty.class, PREFIX + "/car/android/toNear.action?address=x", "附近")
				.findViewById(R.id.businesses_wv);
		link(near, PREFIX + "/car/android/check.action?type=");
		assertEquals(PREFIX + "/car/android/check.action?type=2&userlati=39.9&userlong=116.4", loaded(near));
		ProgressWebView other = open(BusinessesAty.class, PREFIX + "/car/android/toClass.action?id=1", "车子")
				.findViewById(R.id.businesses_wv);
		link(other, PREFIX + "/car/android/check.action?type=");
		assertEquals(PREFIX + "/car/android/check.action?type=0", loaded(other));

		// Log-out and login links both open LoginAty; the first clears the user id and the second
		// clears the cookie.
		link(web, PREFIX + "/car/android/logOut.action?user_id=1");
		next(LoginAty.class);
		assertEquals(0, LoginAty.USER_ID);
		link(web, PREFIX + "/car/login.action");
		next(LoginAty.class);
		assertEquals("", LoginAty.Cookie);
	}

	@Test
	public void warePageSharesTheWareToEachPlatform() {
		BusinessesAty page = open(BusinessesAty.class, PREFIX + "/car/android/getOne.action?wares_id=1&user_id=1", "附近推荐");
		ProgressWebView web = page.findViewById(R.id.businesses_wv);
		View share = page.findViewById(R.id.businesses_share_ib);
		String know = PREFIX + "/car/android/toKnow.action?wares_id=1&user_id=1";
		link(web, know);
		// Finishing the toKnow.action load shows the share button here; the same load on a page
		// opened with the 兑换 title leaves it hidden, as checked at the end.
		shadowOf(web).getWebViewClient().onPageFinished(web, know);
		assertEquals(View.VISIBLE, share.getVisibility());

		String link = PREFIX + "/car/android/getOne.action?wares_id=1";
		String picture = PREFIX + "/car/ueditor/jsp/upload/image/w2.png";
		// Expected subject, text and isaddgold for share items 0 to 4. Item 2 has no subject, no
		// space before the link and no picture, and items 2 and 4 leave isaddgold false.
		String[][] expected = { { "大便宜", "免费兑换电影票1 " + link, "true" }, { "大便宜", "免费兑换电影票1 " + link, "true" },
				{ null, "免费兑换电影票1" + link, "false" }, { "免费兑换电影票1", "免费兑换电影票1 " + link, "true" },
				{ "免费兑换电影票1", "免费兑换电影票1 " + link, "false" } };
		for (int i = 0; i < expected.length; i++) {
			// Resetting before each click makes waitFor wait for the new dialog, not the one from
			// the previous item.
			ShadowAlertDialog.reset();
			share.performClick();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(expected[i][0], sent.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(expected[i][1], sent.getStringExtra(Intent.EXTRA_TEXT));
			// String.valueOf turns a missing stream into the text null, which item 2 expects.
			assertEquals(i == 2 ? "null" : picture, String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
			assertEquals(Boolean.parseBoolean(expected[i][2]), BusinessesAty.isaddgold);
		}
		share.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Item 5 copies the ware link to the clipboard instead of sending it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals("已经复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		BusinessesAty exchange = open(BusinessesAty.class, know, "兑换");
		ProgressWebView exchangeWeb = exchange.findViewById(R.id.businesses_wv);
		shadowOf(exchangeWeb).getWebViewClient().onPageFinished(exchangeWeb, know);
		assertEquals(View.INVISIBLE, exchange.findViewById(R.id.businesses_share_ib).getVisibility());
	}

	@Test
	public void signInPageSharesTheInvitation() {
		String sign = PREFIX + "/car/android/toSign.action?user_id=1";
		EnregisterAty page = open(EnregisterAty.class, sign, null);
		signedIn(sign);
		// The invite link and code both use LoginAty.USER_NAME from signIn.
		String invite = PREFIX + "/car/invite/selectone.action?name=13800000001";
		int[] buttons = { R.id.enregister_share_qq, R.id.enregister_share_weixin };
		// The QQ and WeChat texts differ in wording; each share also dismisses the dialog.
		String[] texts = { "我的邀请码13800000001 " + invite, "我的邀请码是：13800000001 " + invite };
		for (int i = 0; i < buttons.length; i++) {
			page.findViewById(R.id.enregister_invite_btn).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("邀请码为：13800000001", ((TextView) dialog.findViewById(R.id.enregister_invite_tv_num)).getText().toString());
			dialog.findViewById(buttons[i]).performClick();
			assertEquals(texts[i], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			assertFalse(dialog.isShowing());
		}
		page.findViewById(R.id.enregister_invite_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's back button dismisses it.
		dialog.findViewById(R.id.enregister_share_back).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void accountPagesOpenSignedInAndRouteTheirLinks() {
		// SettingAty, SearchAty and RetrieveAty are built without extras and load these fixed
		// pages themselves.
		String[][] pages = { { "SettingAty", "/car/android/setting.action?user_id=1" },
				{ "SearchAty", "/car/android/toSearch.action?user_id=1" },
				{ "RetrieveAty", "/car/weixin/myIndex/toPass.action" } };
		Class<?>[] screens = { SettingAty.class, SearchAty.class, RetrieveAty.class };
		for (int i = 0; i < screens.length; i++) {
			Activity page = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			ProgressWebView web = page.findViewById(R.id.mineother_wv);
			assertEquals(PREFIX + pages[i][1], loaded(web));
			signedIn(PREFIX + pages[i][1]);
			// All three route the same links: toPass.action opens RetrieveAty, other links load in
			// place, and back.action finishes the screen.
			link(web, PREFIX + "/car/weixin/myIndex/toPass.action");
			next(RetrieveAty.class);
			link(web, PREFIX + "/car/android/other.action");
			assertEquals(PREFIX + "/car/android/other.action", loaded(web));
			link(web, PREFIX + "/car/weiand/back.action");
			assertTrue(page.isFinishing());
		}
		MineOtherAty page = open(MineOtherAty.class, PREFIX + "/car/android/list.action?user_id=1", null);
		ProgressWebView web = page.findViewById(R.id.mineother_wv);
		outside(web);
		press(page, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(web).setCanGoBack(true);
		// With history, back steps the web view back once and keeps MineOtherAty open.
		press(page, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		link(web, PREFIX + "/car/login.action");
		next(LoginAty.class);
		assertEquals(0, LoginAty.USER_ID);
		// The login link also clears MainAty.LOGIN.
		assertFalse(MainAty.LOGIN);
	}

	@Test
	public void purchasePageOpensFromThePageScriptForTheAppsOwnServerOnly() {
		BusinessesAty ware = open(BusinessesAty.class, PREFIX + "/car/android/toKnow.action?wares_id=1&user_id=1", "产品详情");
		// The ware page's js_invoke bridge is taken as a JsMethod and called the way page script
		// would call it.
		JsMethod js = (JsMethod) shadowOf((ProgressWebView) ware.findViewById(R.id.businesses_wv)).getJavascriptInterface("js_invoke");
		String buy = PREFIX + "/car/android/buy.action?wares_id=1";
		js.toPurchase(buy);
		// toPurchase opens PurchaseAty with that URL, signed in and with its own bridge.
		PurchaseAty purchase = follow(PurchaseAty.class);
		ProgressWebView web = purchase.findViewById(R.id.purchase_wv);
		assertEquals(buy, loaded(web));
		signedIn(buy);
		assertNotNull(shadowOf(web).getJavascriptInterface("js_invoke"));
		outside(web);
		link(web, PREFIX + "/car/android/logOut.action?user_id=1");
		next(LoginAty.class);
		assertEquals(0, LoginAty.USER_ID);
		// A myGold.action link closes the purchase screen.
		link(web, PREFIX + "/car/myIndex/myGold.action?user_id=0");
		assertTrue(purchase.isFinishing());

		// A purchase page outside the app's server gets no bridge and no cookie, yet a login link
		// there still opens LoginAty and finishes the screen.
		PurchaseAty foreign = open(PurchaseAty.class, "http://example.com/pay", null);
		assertNull(shadowOf((ProgressWebView) foreign.findViewById(R.id.purchase_wv)).getJavascriptInterface("js_invoke"));
		assertNull(CookieManager.getInstance().getCookie("http://example.com/pay"));
		link(foreign.findViewById(R.id.purchase_wv), PREFIX + "/car/login.action");
		next(LoginAty.class);
		assertTrue(foreign.isFinishing());
	}
}
