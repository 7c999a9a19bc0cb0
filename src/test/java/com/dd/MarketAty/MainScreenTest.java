/*
 * Robolectric tests of MainAty and its main-interface fragment. They cover tab switching with its
 * icons, colours and title-bar buttons, the update check and download, and the ad carousel. They
 * also cover nearby wares paged by pull-to-refresh, the empty-district toast and the category
 * shortcuts. Location comes from a GPS fix set on the shadow LocationManager and from the
 * Districts shadow of Geocoder. Most results are awaited with AppTest's looper helpers because
 * replies arrive on other threads.
 */
package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.Fragment.ExchangeFragment;
import com.dd.Fragment.GiveFragment;
import com.dd.Fragment.MainInterfaceFragment;
import com.dd.Fragment.MineFragment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics give bitmaps real pixels, which the carousel test reads to tell the ads apart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealSleep.class, MainScreenTest.Districts.class })
public class MainScreenTest extends AppTest {

	// Clicks a tab and checks that its icon turns to the pressed drawable. After the fragment
	// transaction runs, it checks the title, the tab's text colour and the fragment in main_fl.
	static void tab(MainAty main, int tab, String title, int text, int icon, int iconDown, Class<?> fragment) {
		main.findViewById(tab).performClick();
		assertEquals(iconDown, shadowOf(main.findViewById(icon).getBackground()).getCreatedFromResId());
		// Fragment commits run later; executing pending transactions now lets the title and
		// fragment checks see the new tab.
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(title, ((TextView) main.findViewById(R.id.main_title_tv)).getText().toString());
		// The selected-tab text colour is compared as an exact ARGB value.
		assertEquals(0xFFFDB900, ((TextView) main.findViewById(text)).getCurrentTextColor());
		assertTrue(fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_fl)));
	}

	@Test
	public void tabsShowTheirScreensAndTheTitleBarButtonsOpenTheirs() {
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		tab(main, R.id.main_ll_exchange, "兑换", R.id.main_tv_exchange, R.id.main_btn_exchange, R.drawable.below_navigation_exchange_down, ExchangeFragment.class);
		// Leaving the home tab restores its unselected text colour and icon.
		assertEquals(0xFF979797, ((TextView) main.findViewById(R.id.main_tv_mian)).getCurrentTextColor());
		assertEquals(R.drawable.below_navigation_mian, shadowOf(main.findViewById(R.id.main_btn_mian).getBackground()).getCreatedFromResId());
		// Without a login, the give tab opens LoginAty instead of its fragment; setting
		// MainAty.LOGIN lets the next click switch tabs.
		main.findViewById(R.id.main_ll_give).performClick();
		next(LoginAty.class);
		MainAty.LOGIN = true;
		tab(main, R.id.main_ll_give, "免费送", R.id.main_tv_give, R.id.main_btn_give, R.drawable.below_navigation_give_down, GiveFragment.class);
		tab(main, R.id.main_ll_mine, "我", R.id.main_tv_mine, R.id.main_btn_mine, R.drawable.below_navigation_mine_down, MineFragment.class);
		assertEquals(R.drawable.settings, shadowOf(main.findViewById(R.id.main_enregister_btn).getBackground()).getCreatedFromResId());
		// On the mine tab, the title-bar button carries the settings icon and opens SettingAty.
		main.findViewById(R.id.main_enregister_ll).performClick();
		next(SettingAty.class);

		tab(main, R.id.main_ll_mian, "大便宜", R.id.main_tv_mian, R.id.main_btn_mian, R.drawable.below_navigation_mian_down, MainInterfaceFragment.class);
		main.findViewById(R.id.main_search_btn).performClick();
		next(SearchAty.class);
		main.findViewById(R.id.main_enregister_ll).performClick();
		next(LoginAty.class);
		// With no USER_ID saved, the button opened LoginAty. Once config holds 1, it opens the
		// sign page with user_id=1, although LoginAty.USER_ID stays 0.
		main.getSharedPreferences("config", 0).edit().putInt("USER_ID", 1).commit();
		main.findViewById(R.id.main_enregister_ll).performClick();
		assertEquals(PREFIX + "/car/android/toSign.action?user_id=1", next(EnregisterAty.class).getStringExtra("url"));

		// The first Back press only warns with a toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	// With the backend's default version, no dialog appears within a second, and raising it to 2.0
	// brings up the update dialog. Accepting enqueues a download whose id is saved under plato in
	// downloadplato. Cancelling clears MainAty.toupdate, so a later MainAty does not ask again.
	@Test
	public void newVersionOffersTheDownloadAndCancelStopsTheCheck() {
		Robolectric.buildActivity(MainAty.class).setup();
		settle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		backend.versionName = "2.0";
		// External storage is reported mounted before the screen whose dialog is accepted starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有更新", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.getSharedPreferences("downloadplato", 0).contains("plato"));
		long id = main.getSharedPreferences("downloadplato", 0).getLong("plato", -1);
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(PREFIX + "/car/download/BigCheap.apk", shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

		// Resetting the shadow forgets earlier dialogs, so the wait below sees only this screen's.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainAty.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !MainAty.toupdate);
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainAty.class).setup();
		idleFor(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// The carousel must show one dot per ad, start on the first ad, and open the tapped ad's page.
	// It must turn on its own, stop turning once another tab is open, and grow its dots when the
	// backend lists more ads.
	@Test
	public void carouselShowsTheAdsInOrderTurnsAndOpensTheTappedAd() {
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		ViewPager pager = main.findViewById(R.id.maininterface_vp);
		ViewGroup dots = main.findViewById(R.id.maininterface_ll);
		waitFor(() -> dots.getChildCount() == 3);
		// 1073741823 is half of Integer.MAX_VALUE and divisible by 3, so start equals it and start
		// % 3 is 0, the first ad. With 4 ads the same rule would give 1073741820.
		int start = 1073741823 - 1073741823 % 3;
		assertEquals(start, pager.getCurrentItem());
		// Pixel colours of the ad images for ad ids 11, 12 and 13; indexOf maps a page's top-left
		// pixel to its ad index.
		java.util.List<Integer> colours = java.util.Arrays.asList(0xFFE53935, 0xFF43A047, 0xFF1E88E5);
		// The pager holds the current page and one page on each side.
		assertEquals(3, pager.getChildCount());
		for (int c = 0; c < 3; c++) {
			View page = pager.getChildAt(c);
			int ad = colours.indexOf(((BitmapDrawable) page.getBackground()).getBitmap().getPixel(0, 0));
			page.performClick();
			// Ad indexes 0 to 2 map to ad_id 11 to 13; user_id is 0 because no one is logged in.
			assertEquals(PREFIX + "/car/android/toRool.action?ad_id=" + (11 + ad) + "&user_id=0",
					next(BusinessesAty.class).getStringExtra("url"));
		}
		// The carousel advances one page on its own.
		waitFor(() -> pager.getCurrentItem() == start + 1);
		// After switching to the mine tab the carousel must stop: the page seen after 0.5 s is
		// still shown 5.5 s later.
		open(main, R.id.main_ll_mine);
		settle(500);
		int shown = pager.getCurrentItem();
		settle(5500);
		assertEquals(shown, pager.getCurrentItem());

		// A fourth ad, id 14 reusing the first ad's image, gives a fresh MainAty four dots, so the
		// dot count follows the ad list.
		backend.ads.add(new String[] { "14", backend.ads.get(0)[1] });
		ViewGroup four = Robolectric.buildActivity(MainAty.class).setup().get().findViewById(R.id.maininterface_ll);
		waitFor(() -> four.getChildCount() == 4);
	}

	// Grants fine location, sets the last known GPS fix and chooses the district the Geocoder
	// shadow will report.
	static void fix(double latitude, double longitude, String district) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Districts.district = district;
	}

	/** The geocoder's answer: the district set for the test's fix. */
	@Implements(Geocoder.class)
	public static class Districts {
		/**
		 * Static, so fix can set it before the activity asks the Geocoder.
		 */
		static String district;

		/**
		 * Ignores the coordinates and maxResults and returns one Address whose sub-locality is the
		 * chosen district.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setSubLocality(district);
			return Collections.singletonList(address);
		}
	}

	// With a fix in the chosen district, the grid fills with 9 wares. Each pull up adds a page
	// until a toast says there are no more, and a pull down returns to the first 9.
	@Test
	public void waresNearTheUserShowPageByPageAndOpen() {
		fix(39.9087, 116.3975, "东城区");
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		GridView grid = main.findViewById(R.id.maininterface_gv);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(9, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("电影票1", ((TextView) item.findViewById(R.id.maininter_gv_item_tv)).getText().toString());
		assertEquals("100金币", ((TextView) item.findViewById(R.id.maininter_gv_item_tv_current)).getText().toString());
		TextView original = item.findViewById(R.id.maininter_gv_item_tv_original);
		assertEquals("原价20", original.getText().toString());
		// The original price is drawn struck through.
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// The ware image loads asynchronously, so the test waits for the drawable.
		waitFor(() -> ((ImageView) item.findViewById(R.id.maininter_gv_item_ib)).getDrawable() != null);

		View refresh = main.findViewById(R.id.main_pull_refresh_view);
		pull(refresh, false);
		// One pull up appends the second page: 9 + 9 = 18.
		assertEquals(18, grid.getAdapter().getCount());
		pull(refresh, false);
		int all = grid.getAdapter().getCount();
		assertTrue(all > 18);
		pull(refresh, false);
		// A third pull up finds nothing new: the toast appears and the count stays the same.
		assertEquals("再怎么加载也木有了", ShadowToast.getTextOfLatestToast());
		assertEquals(all, grid.getAdapter().getCount());
		pull(refresh, true);
		waitFor(() -> grid.getAdapter().getCount() == 9);

		// Offline, pulls in either direction leave the 9 wares already shown.
		backend.stop();
		pull(refresh, true);
		pull(refresh, false);
		assertEquals(9, grid.getAdapter().getCount());
		grid.performItemClick(item, 0, 0);
		Intent ware = next(BusinessesAty.class);
		// The ware url carries wares_id 1 and user_id 0, and the section title is passed as an
		// extra.
		assertEquals(PREFIX + "/car/android/getOne.action?wares_id=1&user_id=0", ware.getStringExtra("url"));
		assertEquals("附近推荐", ware.getStringExtra("title"));
		main.findViewById(R.id.interface_nearby).performClick();
		// The nearby link passes the district URL-encoded, with the latitude and longitude set by
		// fix.
		assertEquals(PREFIX + "/car/android/toNear.action?address=%E4%B8%9C%E5%9F%8E%E5%8C%BA&user_id=0&userlati=39.9087&userlong=116.3975",
				next(BusinessesAty.class).getStringExtra("url"));

		// A new fix is picked up within 20 s of looper time, updating the fragment's static
		// address and coordinates.
		fix(31.2304, 121.4737, "黄浦区");
		idleFor(20000);
		assertEquals("黄浦区", MainInterfaceFragment.address);
		assertEquals(31.2304, MainInterfaceFragment.Latitude, 0);
	}

	// A district with no wares toasts once, and a pull-down refresh must not toast again, so
	// exactly one toast is shown in total.
	@Test
	public void noWaresNearSaysSoOnce() {
		fix(30.0, 100.0, "某区");
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		toast("您所在的区域暂无推荐");
		pull(main.findViewById(R.id.main_pull_refresh_view), true);
		settle(1000);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	// Without a location fix, the nearby link only toasts and starts no activity, so the first
	// next() below sees the hot page.
	@Test
	public void categoriesOpenTheirPages() {
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		main.findViewById(R.id.interface_nearby).performClick();
		assertEquals("定位失败，无法获取推荐信息", ShadowToast.getTextOfLatestToast());
		// Each row holds the view to click, the expected title extra, and the expected path after
		// PREFIX.
		Object[][] categories = { { R.id.interface_hot, "热点", "/car/android/toHot.action" },
				{ R.id.interface_car, "车子", "/car/android/toClass.action?id=1" },
				{ R.id.interface_house, "房子", "/car/android/toClass.action?id=2" },
				{ R.id.interface_eat, "吃喝", "/car/android/toClass.action?id=3" },
				{ R.id.interface_libertinism, "玩乐", "/car/android/toClass.action?id=4" } };
		for (Object[] category : categories) {
			main.findViewById((Integer) category[0]).performClick();
			Intent page = next(BusinessesAty.class);
			assertEquals(category[1], page.getStringExtra("title"));
			assertEquals(PREFIX + category[2], page.getStringExtra("url"));
		}
	}
}
