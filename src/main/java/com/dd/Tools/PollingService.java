/*
 * A background service that logs in again without user input, using the name and password saved in
 * the "config" preferences. Each onStart reads both values and posts them to the login endpoint,
 * but only when neither is empty. A successful response sets LoginAty.USER_ID and USER_NAME. When
 * "reply" is 3 it also copies cookie details into LoginAty statics and sets MainAty.LOGIN.
 */
package com.dd.Tools;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.MainAty;
import com.dd.MarketAty.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {
	public static final String ACTION = "com.dd.Market.service.PollingService";
	String userName;
	String passWord;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startId) {

		SharedPreferences sharedPre = getSharedPreferences("config",
				MODE_PRIVATE);

		userName = sharedPre.getString("name", "");
		passWord = sharedPre.getString("password", "");

		if (!userName.equals("") && !passWord.equals("")) {
			tologin();

		}

	}

	private void tologin() {

		final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("user_name", userName);
		params.put("pwd", passWord);

		// The persistent store keeps cookies in the app's preferences, so they survive across
		// client instances.
		PersistentCookieStore persistentCookieStore = new PersistentCookieStore(
				PollingService.this);
		asyncHttpClient.setCookieStore(persistentCookieStore);
		asyncHttpClient.post(getText(R.string.uri_prefix) + "/car/weiand/login.action?",
				params, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {

						super.onFailure(statusCode, headers, responseString, throwable);
						System.out.println(statusCode);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						super.onSuccess(statusCode, headers, response);
						try {
							// getInt throws JSONException when "id" is missing, which skips
							// USER_NAME and the login flag. USER_ID is set before the reply check,
							// so it changes even when reply is not 3.
							LoginAty.USER_ID = response.getInt("id");

							LoginAty.USER_NAME = userName;

							if (response.getInt("reply") == 3) {

								CookieStore cookieStore = (CookieStore) asyncHttpClient
										.getHttpContext().getAttribute(
												ClientContext.COOKIE_STORE);

								// Each pass overwrites the statics, so with several cookies only
								// the last one's details remain; value "abc" with domain "host"
								// gives Cookie "abc; domain=host".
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
								// The login flag is set only after the cookies are copied, and
								// only when reply is 3.
								MainAty.LOGIN = true;

							}
						} catch (JSONException e) {

							e.printStackTrace();
						}

					}

				});

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
