/*
 * Robolectric tests of the account flows against the backend that AppTest starts for each test.
 * They cover logging in, the remembered-user login screen, registration with its field checks, a
 * saved login replayed at start and by the polling service, and the log-out link. They check the
 * config preferences, the static login fields of LoginAty and MainAty, and the backend's session
 * map. Several tests repeat a step after backend.stop() to see how the app behaves without a
 * server.
 */
package com.dd.MarketAty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dd.DefinedView.ProgressWebView;
import com.dd.Tools.PollingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * The private config preferences in which the tests look for the app's saved login data.
	 */
	static SharedPreferences config() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Sets a field's text; screen must be an Activity holding a TextView with that id, or the cast
	 * fails.
	 */
	static void type(Context screen, int id, String text) {
		((TextView) ((android.app.Activity) screen).findViewById(id)).setText(text);
	}

	/**
	 * A wrong password must toast the error and leave config without the login key. The right one
	 * must save the name, password, id and cookie and register the session with the backend.
	 */
	@Test
	public void logInSavesTheUserAndTheSessionCookie() {
		LoginAty login = Robolectric.buildActivity(LoginAty.class).setup().get();
		type(login, R.id.login_et_name, "13800000001");
		type(login, R.id.login_et_password, "wrong");
		login.findViewById(R.id.login_btn_login).performClick();
		toast("账号密码错误");
		assertFalse(config().contains("login"));

		type(login, R.id.login_et_password, "123456");
		login.findViewById(R.id.login_btn_login).performClick();
		// The reply comes on another thread, so the test runs the looper until the screen
		// finishes.
		waitFor(login::isFinishing);
		assertTrue(config().getBoolean("login", false));
		assertEquals("13800000001", config().getString("name", ""));
		assertEquals("123456", config().getString("password", ""));
		assertEquals(1, config().getInt("USER_ID", 0));
		assertEquals(LoginAty.Cookie, config().getString("cookie", ""));
		assertEquals("JSESSIONID", LoginAty.Cookiename);
		// The session key is the cookie up to its first semicolon; a cookie without one, as in the
		// log-out test, is used whole.
		assertTrue(backend.sessions.containsKey(LoginAty.Cookie.split(";")[0]));

		backend.stop();
		// With the server down, the loading dialog must appear at once on the click and close
		// again after the failed request.
		LoginAty offline = Robolectric.buildActivity(LoginAty.class).setup().get();
		offline.findViewById(R.id.login_btn_login).performClick();
		assertTrue(offline.dialog.isShowing());
		waitFor(() -> !offline.dialog.isShowing());
	}

	/**
	 * A name saved in config shows the remembered-user header, and the change link swaps it for
	 * the full form. The retrieve, register and back links each start their own screen.
	 */
	@Test
	public void loginScreenRemembersTheUserAndLinksOn() {
		config().edit().putString("name", "13800000002").commit();
		LoginAty login = Robolectric.buildActivity(LoginAty.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_heard_rl).getVisibility());
		assertEquals("13800000002", ((TextView) login.findViewById(R.id.login_heard_tv)).getText().toString());
		login.findViewById(R.id.login_change_tv).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.login_heard_rl).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_heard_ll).getVisibility());

		login.findViewById(R.id.login_tv_retrieve).performClick();
		next(RetrieveAty.class);
		login.findViewById(R.id.login_btn_registered).performClick();
		next(RegisteredAty.class);
		login.findViewById(R.id.login_btn_bark).performClick();
		next(MainAty.class);
	}

	/**
	 * Reads the verification code as the last four characters of the newest message logged under
	 * that tag; with no such message, logs.get(-1) throws.
	 */
	private static String smsCode() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
		String msg = logs.get(logs.size() - 1).msg;
		return msg.substring(msg.length() - 4);
	}

	/**
	 * Walks the register form through each check in order: empty phone, short password, mismatched
	 * passwords, empty code, wrong code, then success. It then tries a phone that is already
	 * taken, and finally a submit with the server down.
	 */
	@Test
	public void registerChecksEachFieldAndLogsTheNewUserIn() {
		ActivityController<RegisteredAty> first = Robolectric.buildActivity(RegisteredAty.class).setup();
		RegisteredAty reg = first.get();
		Button next = reg.findViewById(R.id.registered_btn_next);
		next.performClick();
		assertEquals("电话不能为空", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.registered_et_phone, "13900000009");
		next.performClick();
		// A non-empty phone reveals the second part of the form.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.registered_ll_next).getVisibility());

		Button getCode = reg.findViewById(R.id.registered_tv_validatewaring);
		getCode.performClick();
		toast("验证码已经发送");
		// One second of looper time is enough for the countdown to replace the button text with a
		// seconds label.
		idleFor(1000);
		assertTrue(getCode.getText().toString().endsWith("秒"));

		type(reg, R.id.registered_et_passwordfirst, "12345");
		next.performClick();
		assertEquals("密码长度不足6位", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.registered_et_passwordfirst, "1234567");
		type(reg, R.id.registered_et_passwordnext, "7654321");
		next.performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.registered_et_passwordnext, "1234567");
		next.performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		String code = smsCode();
		// Picks a code sure to differ from the real one: 1111 when the real code is 0000, else
		// 0000.
		type(reg, R.id.registered_et_validate, code.equals("0000") ? "1111" : "0000");
		next.performClick();
		toast("验证码错误");

		type(reg, R.id.registered_et_validate, code);
		next.performClick();
		follow(MainAty.class);
		assertTrue(MainAty.LOGIN);
		// The backend gives the new account id 4, and the app logs it in at once and saves the
		// phone as the name.
		assertEquals(4, LoginAty.USER_ID);
		assertEquals("13900000009", config().getString("name", ""));
		first.destroy();

		RegisteredAty again = Robolectric.buildActivity(RegisteredAty.class).setup().get();
		// 13800000001 is the account the login test uses, so submitting it must be refused as
		// already registered.
		type(again, R.id.registered_et_phone, "13800000001");
		again.findViewById(R.id.registered_btn_next).performClick();
		again.findViewById(R.id.registered_tv_validatewaring).performClick();
		toast("验证码已经发送");
		type(again, R.id.registered_et_passwordfirst, "1234567");
		type(again, R.id.registered_et_passwordnext, "1234567");
		type(again, R.id.registered_et_validate, smsCode());
		again.findViewById(R.id.registered_btn_next).performClick();
		toast("账号已注册");

		backend.stop();
		// Sending a code is still expected to toast success with the server down. The submit then
		// fails with the network toast and leaves the dialog closed.
		again.findViewById(R.id.registered_tv_validatewaring).performClick();
		toast("验证码已经发送");
		type(again, R.id.registered_et_validate, smsCode());
		again.findViewById(R.id.registered_btn_next).performClick();
		toast("网络不畅");
		assertFalse(again.dialog.isShowing());
	}

	/**
	 * A saved login makes LogoAty log in again before opening MainAty. This test sets isFirstIn
	 * true in the market preferences, while the offline test leaves it unset and expects
	 * GreenHandActivity.
	 */
	@Test
	public void savedLoginLogsInAgainAtStartAndInTheBackground() {
		config().edit().putBoolean("login", true).putString("name", "13800000002").putString("password", "654321").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("market", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", true).commit();
		LogoAty logo = Robolectric.buildActivity(LogoAty.class).setup().get();
		follow(MainAty.class);
		assertTrue(MainAty.LOGIN);
		assertEquals(2, LoginAty.USER_ID);
		assertTrue(backend.sessions.containsKey(LoginAty.Cookie.split(";")[0]));

		// Clearing the static login state means only the polling service's run can restore it.
		LoginAty.USER_ID = 0;
		LoginAty.Cookie = "";
		AlarmManager alarms = (AlarmManager) logo.getSystemService(Context.ALARM_SERVICE);
		// The intent is taken from the PendingIntent of the alarm the app scheduled, so the
		// service gets the same action the alarm would deliver.
		Intent polling = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PollingService.ACTION, polling.getAction());
		// startCommand with flags 0 and start id 1 delivers that intent as a single service start.
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
		waitFor(() -> LoginAty.USER_ID == 2 && !LoginAty.Cookie.isEmpty());
	}

	/**
	 * Without a server the saved login still moves on to the next screen, with USER_ID left at 0.
	 */
	@Test
	public void savedLoginWithoutTheBackendStillGoesOn() {
		backend.stop();
		config().edit().putBoolean("login", true).putString("name", "13800000002").putString("password", "654321").commit();
		Robolectric.buildActivity(LogoAty.class).setup();
		next(GreenHandActivity.class);
		assertEquals(0, LoginAty.USER_ID);
	}

	/**
	 * Sets up a live session s1 for user 1, then feeds the logOut link to the WebViewClient as if
	 * the page had navigated to it. The app must open LoginAty, clear the static login state and
	 * end the session on the backend.
	 */
	@Test
	public void logOutLinkEndsTheSessionAndOpensLogin() {
		backend.sessions.put("s1", 1);
		LoginAty.USER_ID = 1;
		LoginAty.Cookie = "s1";
		LoginAty.Cookiename = "JSESSIONID";
		MainAty.LOGIN = true;
		String prefix = RuntimeEnvironment.getApplication().getString(R.string.uri_prefix);
		Intent intent = new Intent().putExtra("url", prefix + "/car/android/account.action?user_id=1");
		MineOtherAty page = Robolectric.buildActivity(MineOtherAty.class, intent).setup().get();
		ProgressWebView web = page.findViewById(R.id.mineother_wv);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, prefix + "/car/android/logOut.action?user_id=1");
		follow(LoginAty.class);
		assertEquals(0, LoginAty.USER_ID);
		assertEquals("", LoginAty.Cookie);
		assertFalse(MainAty.LOGIN);
		assertTrue(backend.sessions.isEmpty());
	}
}
