/*
 * Drives the first start through the guide screen into MainAty, then checks that a second start
 * skips the guide.
 */
package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dd.Fragment.MainInterfaceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void firstRunShowsTheGuideThenTheHomeTabAndLaterRunsGoStraightToMain() {
		Robolectric.buildActivity(LogoAty.class).setup();
		GreenHandActivity guide = follow(GreenHandActivity.class);
		// The finish button is checked as visible after one click on next.
		guide.findViewById(R.id.greenhand_iv_next).performClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.greenhand_iv_finish).getVisibility());
		guide.findViewById(R.id.greenhand_iv_finish).performClick();
		MainAty main = follow(MainAty.class);
		assertEquals("大便宜", ((TextView) main.findViewById(R.id.main_title_tv)).getText().toString());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fl) instanceof MainInterfaceFragment);
		// isFirstIn is stored true once the guide is finished; after that, the second LogoAty
		// start below must lead to MainAty.
		assertTrue(main.getSharedPreferences("market", Context.MODE_PRIVATE).getBoolean("isFirstIn", false));

		Robolectric.buildActivity(LogoAty.class).setup();
		follow(MainAty.class);
	}
}
