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
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTest {

	static final String PREFIX = "http://127.0.0.1:18080";

	static void tab(MainAty main, int tab, String title, int text, Class<?> fragment) {
		main.findViewById(tab).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(title, ((TextView) main.findViewById(R.id.main_title_tv)).getText().toString());
		assertEquals(0xFFFDB900, ((TextView) main.findViewById(text)).getCurrentTextColor());
		assertTrue(fragment.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.main_fl)));
	}

	@Test
	public void tabsShowTheirScreensAndTheTitleBarButtonsOpenTheirs() {
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		tab(main, R.id.main_ll_exchange, "兑换", R.id.main_tv_exchange, ExchangeFragment.class);
		assertEquals(0xFF979797, ((TextView) main.findViewById(R.id.main_tv_mian)).getCurrentTextColor());
		main.findViewById(R.id.main_ll_give).performClick();
		next(LoginAty.class);
		MainAty.LOGIN = true;
		tab(main, R.id.main_ll_give, "免费送", R.id.main_tv_give, GiveFragment.class);
		tab(main, R.id.main_ll_mine, "我", R.id.main_tv_mine, MineFragment.class);
		main.findViewById(R.id.main_enregister_ll).performClick();
		next(SettingAty.class);

		tab(main, R.id.main_ll_mian, "大便宜", R.id.main_tv_mian, MainInterfaceFragment.class);
		main.findViewById(R.id.main_search_btn).performClick();
		next(SearchAty.class);
		main.findViewById(R.id.main_enregister_ll).performClick();
		next(LoginAty.class);
		main.getSharedPreferences("config", 0).edit().putInt("USER_ID", 1).commit();
		main.findViewById(R.id.main_enregister_ll).performClick();
		assertEquals(PREFIX + "/car/android/toSign.action?user_id=1", next(EnregisterAty.class).getStringExtra("url"));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newVersionOffersTheDownloadAndCancelStopsTheCheck() {
		Robolectric.buildActivity(MainAty.class).setup();
		for (int i = 0; i < 20; i++) {
			waitFor(() -> true);
			idleFor(50);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		backend.versionName = "2.0";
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

	@Test
	public void carouselShowsTheAdsInOrderTurnsAndOpensTheTappedAd() {
		MainAty main = Robolectric.buildActivity(MainAty.class).setup().get();
		ViewPager pager = main.findViewById(R.id.maininterface_vp);
		ViewGroup dots = main.findViewById(R.id.maininterface_ll);
		waitFor(() -> dots.getChildCount() == 3);
		int start = 1073741823 - 1073741823 % 3;
		assertEquals(start, pager.getCurrentItem());
		java.util.List<Integer> colours = java.util.Arrays.asList(0xFFE53935, 0xFF43A047, 0xFF1E88E5);
		assertEquals(3, pager.getChildCount());
		for (int c = 0; c < 3; c++) {
			View page = pager.getChildAt(c);
			int ad = colours.indexOf(((BitmapDrawable) page.getBackground()).getBitmap().getPixel(0, 0));
			page.performClick();
			assertEquals(PREFIX + "/car/android/toRool.action?ad_id=" + (11 + ad) + "&user_id=0",
					next(BusinessesAty.class).getStringExtra("url"));
		}
		waitFor(() -> pager.getCurrentItem() == start + 1);
	}
}
