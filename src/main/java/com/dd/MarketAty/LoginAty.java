/*
 * Signs a user in: the login button posts the typed name and password to the server's login
 * action, and a reply code of 3 counts as success. On success the response id, the typed name and
 * the cookie from the client's cookie store go into public static fields that other screens read,
 * MainAty.LOGIN is set, and saveLogin rewrites the "config" preferences before the screen closes.
 * The same "config" file feeds loadlogin; when a name was saved earlier, the saved-name panel
 * replaces the name input. The back button and the back key both start MainAty.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.DefinedView.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登陆界面
 */
public class LoginAty extends Activity implements View.OnClickListener {
	TextView login_tv_name;
	TextView login_tv_password;
	TextView login_tv_retrieve;// 找回密码
	Button login_btn_registered;// 注册
	Button login_btn_login;// 登陆
	LinearLayout login_btn_bark;// 返回
	EditText login_et_name, login_et_password;
	/**
	 * Shown when login is pressed and dismissed in both response callbacks.
	 */
	LoadingDialog dialog;
	Button login_heard_btn;// 头像

	LinearLayout login_heard_ll;// 名字输入

	TextView login_heard_tv;// 名字

	TextView login_change_tv;// 切换

	/**
	 * Saved-name panel; it starts hidden and is shown only when loadlogin finds a stored name,
	 * replacing the name input panel.
	 */
	RelativeLayout login_heard_rl;// 切换数据

	/**
	 * Holds the name of the last cookie in the store after a successful login; saved under
	 * "cookiename".
	 */
	public static String Cookiename = "";

	/**
	 * Holds the last cookie as "value; domain=host"; saved under "cookie".
	 */
	public static String Cookie = "";

	/**
	 * Set from the response's "id" on every parsed response, even a rejected one, because it is
	 * read before the reply check; optInt leaves 0 when the key is absent.
	 */
	public static int USER_ID = 0;

	/**
	 * Set to the typed name on every parsed response, also before the reply code is checked.
	 */
	public static String USER_NAME = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aty_login);

		into();

	}

	/* 初始值 */
	private void into() {
		dialog = new LoadingDialog(this, R.style.loading_dialog,
				R.layout.dialog_wait);

		login_tv_name = (TextView) findViewById(R.id.login_tv_name);
		login_tv_password = (TextView) findViewById(R.id.login_tv_password);
		login_tv_retrieve = (TextView) findViewById(R.id.login_tv_retrieve);
		login_btn_registered = (Button) findViewById(R.id.login_btn_registered);
		login_btn_login = (Button) findViewById(R.id.login_btn_login);
		login_btn_bark = (LinearLayout) findViewById(R.id.login_btn_bark);
		login_et_name = (EditText) findViewById(R.id.login_et_name);

		login_heard_btn = (Button) findViewById(R.id.login_heard_btn);
		login_heard_tv = (TextView) findViewById(R.id.login_heard_tv);
		login_change_tv = (TextView) findViewById(R.id.login_change_tv);
		login_change_tv.setOnClickListener(this);
		login_heard_ll = (LinearLayout) findViewById(R.id.login_heard_ll);

		login_heard_rl = (RelativeLayout) findViewById(R.id.login_heard_rl);
		login_heard_rl.setVisibility(View.GONE);

		login_et_password = (EditText) findViewById(R.id.login_et_password);
		login_tv_retrieve.setOnClickListener(this);
		login_btn_registered.setOnClickListener(this);
		login_btn_login.setOnClickListener(this);
		login_btn_bark.setOnClickListener(this);

		// Example: after a successful login as "amy", "config" holds name=amy, so the panel shows
		// "amy" and the name field is prefilled. With nothing saved, loadlogin returns "" and the
		// input panel stays.
		if (!loadlogin().equals("")) {
			login_heard_ll.setVisibility(View.GONE);
			login_heard_rl.setVisibility(View.VISIBLE);
			login_heard_tv.setText(loadlogin());
			login_et_name.setText(loadlogin());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_bark:
			Intent aIntent = new Intent();
			aIntent.setClass(this, MainAty.class);
			aIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(aIntent);
			finish();
			// 无 break，继续执行切换
		case R.id.login_change_tv:
			// Showing the input panel lets the user type another name; the name field keeps any
			// prefilled text.
			login_heard_rl.setVisibility(View.GONE);
			login_heard_ll.setVisibility(View.VISIBLE);
			break;

		case R.id.login_tv_retrieve:
			Intent intent = new Intent();
			intent.setClass(this, RetrieveAty.class);
			startActivity(intent);
			break;
		case R.id.login_btn_registered:
			Intent intent1 = new Intent();
			intent1.setClass(this, RegisteredAty.class);
			startActivity(intent1);
			break;
		case R.id.login_btn_login:
			// The dialog is shown before the request so that it covers the wait; the callbacks in
			// tologin dismiss it.
			dialog.show();
			tologin();
			break;
		default:
			break;
		}
	}

	/** 登陆 */
	private void tologin() {
		final AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("user_name", login_et_name.getText().toString());
		params.put("pwd", login_et_password.getText().toString());

		// The persistent store keeps cookies set by the login response, and the success handler
		// reads them back through the client's HTTP context.
		PersistentCookieStore PersistentCookieStore = new PersistentCookieStore(
				this);
		asyncHttpClient.setCookieStore(PersistentCookieStore);
		asyncHttpClient.post(getText(R.string.uri_prefix)
				+ "/car/weiand/login.action?", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						dialog.dismiss();
						System.out.println(response);
						try {

							USER_ID = response.optInt("id");
							USER_NAME = login_et_name.getText().toString();

							// Only reply 3 is treated as success; any other code shows the
							// wrong-credentials toast and keeps the screen open.
							if (response.getInt("reply") == 3) {

								CookieStore cookieStore = (CookieStore) asyncHttpClient
										.getHttpContext().getAttribute(
												ClientContext.COOKIE_STORE);

								// Each pass overwrites Cookie and Cookiename, so after the loop
								// they hold the last cookie in the store; with an empty store they
								// keep their earlier values.
								for (int i = 0; i < cookieStore.getCookies()
										.size(); i++) {
									Cookie = cookieStore.getCookies().get(i)
											.getValue()
											+ "; domain="
											+ cookieStore.getCookies().get(i)
													.getDomain();
									Cookiename = cookieStore.getCookies()
											.get(i).getName();
									Log.e("cookie", Cookiename);
								}

								String str = login_et_name.getText().toString();
								MainAty.LOGIN = true;
								// MainAty.LOGIN must be set before saveLogin, because saveLogin
								// writes it under "login".
								saveLogin(str);
								finish();
							} else {

								Toast.makeText(LoginAty.this, "账号密码错误",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							// A missing "reply" key ends up here, and the screen stays open with
							// the dialog already dismissed.
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						dialog.dismiss();
						System.out.println(statusCode);
					}

					// 无响应体（如断网）时走这个重载
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The cast picks the String overload, so both failure paths end in one
						// place that dismisses the dialog.
						onFailure(statusCode, headers, (String) null, throwable);
					}

				});

	}

	/** 保存 */
	public void saveLogin(String str) {

		SharedPreferences preferences = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// Clearing first leaves only the keys written below in "config"; LogoAty reads name,
		// password and login from this file at start-up.
		editor.clear();

		editor.putBoolean("login", MainAty.LOGIN);

		editor.putString("cookie", Cookie);
		editor.putString("cookiename", Cookiename);

		editor.putString("name", str);
		editor.putString("password", login_et_password.getText().toString());

		editor.putInt("USER_ID", USER_ID);
		// commit writes synchronously, so the data is stored before finish runs.
		editor.commit();
	}

	/* 点击返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent aIntent = new Intent();
			aIntent.setClass(this, MainAty.class);
			aIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(aIntent);
		}
		// Returning the superclass result lets the default back handling close this screen after
		// MainAty has been started.
		return super.onKeyDown(keyCode, event);
	}

	/** 加载 */
	private String loadlogin() {

		SharedPreferences sharedPre = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Returns "" when no name was ever saved, which into treats as no saved user.
		String username = sharedPre.getString("name", "");

		return username;

	}

}
