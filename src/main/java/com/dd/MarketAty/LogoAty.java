/*
 * Splash screen that decides where the app starts. It reads a first-run flag from the "market"
 * preferences and the login data that LoginAty's saveLogin writes to "config", initializes the
 * push manager and starts the polling service with an argument of 1200 (60 * 20). When the saved
 * login flag is set, it repeats the login with the stored name and password before moving on. The
 * success, JSON-failure and parse-error paths of that request, and the not-logged-in path, each
 * start the runnable r, which waits three seconds and then opens MainAty or, on first run, the
 * guide screen.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dd.Tools.PollingService;
import com.dd.Tools.PollingUtils;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoAty extends Activity {
	private SharedPreferences pref;
	/**
	 * True when the "isFirstIn" preference is absent or false; it is computed before r sets that
	 * preference.
	 */
	public static boolean isFirstIn = false;

	String username;
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pref = getSharedPreferences("market", MODE_PRIVATE);
		isFirstIn = !pref.getBoolean("isFirstIn", false);
		super.onCreate(savedInstanceState);

		// 个推
		PushManager.getInstance().initialize(this.getApplicationContext());

		setContentView(R.layout.aty_logo);

		// 判断上一次登陆的时候，登陆状态。
		SharedPreferences sharedPre = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		username = sharedPre.getString("name", "");
		password = sharedPre.getString("password", "");
		// Restored from the last saveLogin; it decides below whether to log in again or go
		// straight to the delay.
		MainAty.LOGIN = sharedPre.getBoolean("login", false);
		Log.e("log", MainAty.LOGIN + "--" + username);

		/*
		 * 定时轮询服务
		 */

		PollingUtils.startPolling(this, 60 * 20, PollingService.class,
				PollingService.ACTION);

		// With a stored login, r is started only from the request callbacks, so the splash stays
		// until the server answers or the 20-second timeout passes, then waits three more seconds.
		if (MainAty.LOGIN) {

			tologin();
		}

		else {
			new Thread(r).start();// 开始
		}

	}

	/** 延时后跳转到主界面或新手引导 */

	Runnable r = new Runnable() {
		@Override
		public void run() {

			// 延时操作
			try {
				// The three-second sleep runs on a background thread, so onCreate returns at once.
				Thread.sleep(3000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The preference, not the static isFirstIn, picks the target: on first run true is
			// written and GreenHandActivity opens; on later runs MainAty opens.
			if (pref.getBoolean("isFirstIn", false)) {
				Intent intent = new Intent();
				intent.setClass(LogoAty.this, MainAty.class);
				startActivity(intent);
				finish();
			} else {
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isFirstIn", true);
				editor.commit();

				Intent intentgreenhand = new Intent(LogoAty.this,
						GreenHandActivity.class);
				startActivity(intentgreenhand);
				finish();
			}

		}
	};

	/** 登陆 */
	private void tologin() {
		final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("user_name", username);
		params.put("pwd", password);

		PersistentCookieStore PersistentCookieStore = new PersistentCookieStore(
				this);
		asyncHttpClient.setCookieStore(PersistentCookieStore);

		// 20000 ms gives the background login a 20-second limit.
		asyncHttpClient.setTimeout(20000);
		asyncHttpClient.post(getText(R.string.uri_prefix)
				+ "/car/weiand/login.action?", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {

							// getInt throws when "id" is absent, which sends the flow to the catch
							// block; LoginAty uses optInt here instead.
							LoginAty.USER_ID = response.getInt("id");
							LoginAty.USER_NAME = username;

							if (response.getInt("reply") == 3) {

								CookieStore cookieStore = (CookieStore) asyncHttpClient
										.getHttpContext().getAttribute(
												ClientContext.COOKIE_STORE);

								// As in LoginAty, each pass overwrites the statics, so they end
								// with the last cookie's value and name.
								for (int i = 0; i < cookieStore.getCookies()
										.size(); i++) {
									LoginAty.Cookie = cookieStore.getCookies()
											.get(i).getValue()
											+ "; domain="
											+ cookieStore.getCookies().get(i)
													.getDomain();
									LoginAty.Cookiename = cookieStore
											.getCookies().get(i).getName();
								}

								MainAty.LOGIN = true;
								// Saving again refreshes the stored cookie and id; the password
								// comes from the field read in onCreate.
								saveLogin(username);
								new Thread(r).start();// 开始
							} else {
								// A reply other than 3 still goes on to the delay, and
								// MainAty.LOGIN keeps the true value read in onCreate.
								new Thread(r).start();// 开始

							}

						} catch (JSONException e) {
							e.printStackTrace();
							new Thread(r).start();// 开始
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						new Thread(r).start();// 开始

					}

				});

	}

	/** 保存 */
	public void saveLogin(String str) {

		SharedPreferences preferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Clearing before writing keeps "config" to the same six keys that LoginAty writes.
		editor.clear();

		editor.putBoolean("login", MainAty.LOGIN);

		editor.putString("cookie", LoginAty.Cookie);
		editor.putString("cookiename", LoginAty.Cookiename);

		editor.putString("name", str);
		editor.putString("password", password);

		editor.putInt("USER_ID", LoginAty.USER_ID);
		editor.commit();
	}

}
