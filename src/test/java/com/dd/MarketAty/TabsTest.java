package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.DefinedView.ProgressWebView;
import com.dd.Fragment.GiveFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTest {

	/**
	 * commit saves synchronously, so the id and cookie are stored before MainAty is built; LOGIN
	 * follows the id, with 0 meaning signed out.
	 */
	static MainAty mainLoggedIn(int user) {
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putInt("USER_ID", user)
				.putString("cookie", "abc; domain=127.0.0.1").putString("cookiename", "JSESSIONID").commit();
		MainAty.LOGIN = user != 0;
		return Robolectric.buildActivity(MainAty.class).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void exchangeTabListsWaresPageByPageAndOpensTheExchange() {
		MainAty main = mainLoggedIn(1);
		open(main, R.id.main_ll_exchange);
		TextView gold = main.findViewById(R.id.exchange_tv_gold);
		// 300 matches the usable coins that the mine tab test expects for user 1.
		waitFor(() -> gold.getText().toString().equals("您当前金币量为：300"));
		ListView list = main.findViewById(R.id.exchange_lv_wares);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("电影票1", text(row, R.id.exchange_lv_tv_name));
		assertEquals("免费兑换电影票1", text(row, R.id.exchange_lv_tv_msg));
		assertEquals("需累计100金币", text(row, R.id.exchange_lv_tv_price));
		assertEquals("累计了520金币", text(row, R.id.exchange_lv_tv_prompt));
		TextView original = row.findViewById(R.id.exchange_lv_tv_original);
		assertEquals("原价20元", original.getText().toString());
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		View refresh = main.findViewById(R.id.exchange_pull_refresh_view);
		pull(refresh, false);
		assertEquals(20, list.getAdapter().getCount());
		pull(refresh, false);
		assertEquals(22, list.getAdapter().getCount());
		pull(refresh, false);
		assertEquals("再怎么加载也木有了", ShadowToast.getTextOfLatestToast());
		pull(refresh, true);
		waitFor(() -> list.getAdapter().getCount() == 10);

		row.findViewById(R.id.exchange_lv_btn_prompt).performClick();
		Intent exchange = next(BusinessesAty.class);
		assertEquals("兑换", exchange.getStringExtra("title"));
		assertEquals(PREFIX + "/car/android/goWarce.action?user_id=1&wares_id=1", exchange.getStringExtra("url"));
		View soldOut = list.getAdapter().getView(3, null, list).findViewById(R.id.exchange_lv_btn_prompt);
		assertFalse(soldOut.isClickable());
		assertEquals(R.drawable.enable_exchange, shadowOf(soldOut.getBackground()).getCreatedFromResId());
		// With no user id, an exchange click must lead to LoginAty.
		LoginAty.USER_ID = 0;
		list.getAdapter().getView(1, null, list).findViewById(R.id.exchange_lv_btn_prompt).performClick();
		next(LoginAty.class);

		LoginAty.USER_ID = 1;
		main.findViewById(R.id.exchange_btn_cash).performClick();
		waitFor(() -> "30金币+5现金".equals(text(list.getAdapter().getView(0, null, list), R.id.exchange_lv_tv_price)));
		View cash = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, cash.findViewById(R.id.exchange_lv_tv_prompt).getVisibility());
		cash.findViewById(R.id.exchange_lv_btn_prompt).performClick();
		assertEquals(PREFIX + "/car/android/moneyWares.action?user_id=1&wares_id=23", next(BusinessesAty.class).getStringExtra("url"));
	}

	@Test
	public void exchangeTabWithoutTheBackendShowsNoCoins() {
		backend.stop();
		MainAty main = mainLoggedIn(1);
		open(main, R.id.main_ll_exchange);
		TextView gold = main.findViewById(R.id.exchange_tv_gold);
		waitFor(() -> gold.getText().toString().equals("您当前金币量为：0"));
		assertEquals("网络不畅", ShadowToast.getTextOfLatestToast());
		pull(main.findViewById(R.id.exchange_pull_refresh_view), false);
		assertEquals(0, ((ListView) main.findViewById(R.id.exchange_lv_wares)).getAdapter().getCount());
	}

	@Test
	public void mineTabShowsCoinsAndOpensEachAccountPage() {
		MainAty main = mainLoggedIn(1);
		open(main, R.id.main_ll_mine);
		TextView gold = main.findViewById(R.id.mine_gold_sub);
		waitFor(() -> gold.getText().toString().equals("金币总数:520"));
		assertEquals("可用金币数:300", ((TextView) main.findViewById(R.id.mine_income_sub)).getText().toString());
		assertEquals("昨日收入:12", ((TextView) main.findViewById(R.id.mine_yesterday_sub)).getText().toString());
		// User 1 gets the white businesses entry; user 2 below gets the dark one and a
		// no-permission toast instead of a page.
		assertEquals(0xFFFFFFFF, ((ColorDrawable) main.findViewById(R.id.mine_ll_Businesses).getBackground()).getColor());
		int[] entries = { R.id.mine_ll_Businesses, R.id.mine_ll_coffers, R.id.mine_ll_preference, R.id.mine_ll_fortune,
				R.id.mine_ll_record, R.id.mine_ll_management };
		String[] pages = { "toBusi.action?user_id=1", "list.action?user_id=1", "myLove.action", "myPrize.action?user_id=1",
				"record.action?user_id=1", "account.action?user_id=1" };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(PREFIX + "/car/android/" + pages[i], next(MineOtherAty.class).getStringExtra("url"));
		}
		// With the id cleared, all six entries must lead to LoginAty.
		LoginAty.USER_ID = 0;
		for (int entry : entries) {
			main.findViewById(entry).performClick();
			next(LoginAty.class);
		}

		MainAty other = mainLoggedIn(2);
		open(other, R.id.main_ll_mine);
		waitFor(() -> ((TextView) other.findViewById(R.id.mine_gold_sub)).getText().toString().equals("金币总数:80"));
		assertEquals(0xFF2D2D2D, ((ColorDrawable) other.findViewById(R.id.mine_ll_Businesses).getBackground()).getColor());
		other.findViewById(R.id.mine_ll_Businesses).performClick();
		assertEquals("您没有权限，请联系客服", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void giveTabLoadsItsPageSignedInAndHandlesItsLinks() {
		MainAty main = mainLoggedIn(1);
		open(main, R.id.main_ll_give);
		ProgressWebView web = GiveFragment.give_wv;
		String page = PREFIX + "/car/android/toFreesend.action";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// The saved cookie is in the cookie manager for the page URL as JSESSIONID=abc.
		assertTrue(CookieManager.getInstance().getCookie(page).contains("JSESSIONID=abc"));

		// A link to another host loads in this web view, unlike the ware, account and purchase
		// pages, which hand such a link to the browser.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/elsewhere");
		assertEquals("http://example.com/elsewhere", shadowOf(web).getLastLoadedUrl());
		// The js_invoke bridge appears only after a gift.action link is followed.
		assertNull(shadowOf(web).getJavascriptInterface("js_invoke"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PREFIX + "/car/android/gift.action");
		assertNotNull(shadowOf(web).getJavascriptInterface("js_invoke"));
		shadowOf(web).setCanGoBack(true);
		// While the web view has history, back steps it back and MainAty stays open; without
		// history, the first back only shows the press-again toast.
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		shadowOf(web).setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

		// A login.action link clears the saved user id and cookie and opens LoginAty.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PREFIX + "/car/login.action");
		next(LoginAty.class);
		assertEquals(0, LoginAty.USER_ID);
		assertEquals("", LoginAty.Cookie);
	}

	@Test
	public void firstRunPostsThePushClientIdToTheBackend() {
		Robolectric.buildActivity(LogoAty.class).setup();
		Context app = RuntimeEnvironment.getApplication();
		String clientId = app.getSharedPreferences("push_service", 0).getString("clientid", null);
		waitFor(() -> backend.clientIds.contains(clientId));
		waitFor(() -> app.getSharedPreferences("market", 0).contains("isFirstIn"));
		// This run stores isFirstIn as false; StartTest sees it true once the guide is finished.
		assertFalse(app.getSharedPreferences("market", 0).getBoolean("isFirstIn", true));
	}

	@Test
	public void installScreenOpensFromItsManifestEntry() {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), InstallAty.class.getName());
		// Resolving the explicit intent shows that InstallAty is declared in the manifest.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		Robolectric.buildActivity(InstallAty.class, intent).setup();
		assertEquals("open", ShadowLog.getLogsForTag("install").get(0).msg);
	}
}
