/*
 * Runs a two-step sign-up: a phone number first, then a password, a verification code and an
 * optional invitation code. Tapping the code button asks SMSSDK to send a code and starts an
 * 80-second countdown on that button. SMSSDK results reach eventHandler and are forwarded as
 * Messages to smshandler. A successful code submission calls toRegistra, whose success calls
 * tologin. tologin copies the server cookie and user data into LoginAty's static fields, sets
 * MainAty.LOGIN, saves them through saveLogin and opens MainAty. isone holds the step state and
 * turns false only after a code has been sent.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dd.DefinedView.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 * 
 */
public class RegisteredAty extends Activity {
	EditText registered_et_phone, registered_et_validate, registered_et_invitation, registered_et_passwordfirst,
			registered_et_passwordnext;// 电话号码输入框

	LinearLayout registered_back_btn, registered_ll_first, registered_ll_next;// 标题栏返回按钮
	Button registered_btn_next, registered_tv_validatewaring;// 下一步按钮
	TextView registered_title_tv;// 标题文字
	LoadingDialog dialog;// 加载
	/**
	 * While true, the next button only switches panels; smshandler clears it once SMSSDK reports a
	 * code was sent.
	 */
	boolean isone = true;
	/**
	 * Each tap on the code button replaces this timer; the latest one is kept so onDestroy can
	 * cancel it.
	 */
	TimeCount timeCount;// 验证码倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_registered);
		// The handler registered here must be unregistered in onDestroy, as done below.
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");// 短信验证
		SMSSDK.registerEventHandler(eventHandler); // 注册监听
		into();
	}

	/**
	 * 初始化控件
	 */
	private void into() {
		dialog = new LoadingDialog(this, R.style.loading_dialog, R.layout.dialog_wait);
		registered_et_phone = (EditText) findViewById(R.id.registered_et_phone);
		registered_et_validate = (EditText) findViewById(R.id.registered_et_validate);
		registered_et_invitation = (EditText) findViewById(R.id.registered_et_invitation);
		registered_et_passwordfirst = (EditText) findViewById(R.id.registered_et_passwordfirst);
		registered_et_passwordnext = (EditText) findViewById(R.id.registered_et_passwordnext);
		registered_tv_validatewaring = (Button) findViewById(R.id.registered_tv_validatewaring);
		registered_title_tv = (TextView) findViewById(R.id.registered_title_tv);
		registered_back_btn = (LinearLayout) findViewById(R.id.registered_back_btn);
		registered_btn_next = (Button) findViewById(R.id.registered_btn_next);
		registered_ll_first = (LinearLayout) findViewById(R.id.registered_ll_first);
		registered_ll_next = (LinearLayout) findViewById(R.id.registered_ll_next);

		// The second panel stays hidden until the first press of the next button.
		registered_ll_next.setVisibility(View.GONE);
		// /返回
		registered_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		registered_tv_validatewaring.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 验证码
				 */

				if (!TextUtils.isEmpty(registered_et_phone.getText().toString())) {
					// The result comes back later through eventHandler as an
					// EVENT_GET_VERIFICATION_CODE event.
					SMSSDK.getVerificationCode("86", registered_et_phone.getText().toString());// 获取验证码（国家标识，接收验证码电话）
					// 80000 ms total with 1000 ms ticks. onTick shows whole seconds left by
					// integer division, e.g. 79950 ms becomes "79秒". The timer starts whether or
					// not sending succeeds.
					timeCount = new TimeCount(80000, 1000);
					timeCount.start();
				} else {
					Toast.makeText(RegisteredAty.this, "电话不能为空", Toast.LENGTH_LONG).show();
				}

			}
		});
		// /下一步按钮
		registered_btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = registered_et_passwordfirst.getText().toString();
				String passwordnext = registered_et_passwordnext.getText().toString();
				if (isone) {
					// Only a non-empty phone is checked here. Pressing again before a code is sent
					// repeats this branch, because isone is not changed here.
					if (!TextUtils.isEmpty(registered_et_phone.getText().toString())) {
						registered_ll_first.setVisibility(View.GONE);
						registered_ll_next.setVisibility(View.VISIBLE);
						registered_btn_next.setText("完成");
					} else {
						Toast.makeText(RegisteredAty.this, "电话不能为空", Toast.LENGTH_LONG).show();
					}
				} else {
					// The checks run in this order: length of at least 6, then both passwords
					// equal, then a non-empty code. So "abc12" fails on length even when both
					// fields match.
					if (password.length() >= 6) {
						if (password.equals(passwordnext)) {
							if (!TextUtils.isEmpty(registered_et_validate.getText().toString())) {
								// The outcome arrives in smshandler as
								// EVENT_SUBMIT_VERIFICATION_CODE, which then calls toRegistra.
								SMSSDK.submitVerificationCode("86", registered_et_phone.getText().toString(),
										registered_et_validate.getText().toString());
							} else {
								Toast.makeText(RegisteredAty.this, "验证码不能为空", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(RegisteredAty.this, "两次密码不一致", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(RegisteredAty.this, "密码长度不足6位", Toast.LENGTH_LONG).show();
					}
				}

			}
		});

	}

	/**
	 * 执行注册
	 * 
	 * @param name
	 *            账户
	 * @param password
	 *            密码
	 */
	private void toRegistra(final String name, final String password, final String reg) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("phone_num", name);
		params.put("pwd", password);
		// The invitation code goes in as "yqm" only when it is non-empty; reg comes from EditText
		// text and so is never null here.
		if (!reg.equals(""))
			params.put("yqm", reg);
		client.post(getText(R.string.uri_prefix) + "/car/weiand/add.action?", params, new AsyncHttpResponseHandler() {


			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				System.out.println(result);
				try {
					JSONObject jo = new JSONObject(result);
					System.out.println(jo.getBoolean("result"));
					// On true, the loading dialog stays open and tologin's handler dismisses it.
					if (jo.getBoolean("result")) {
						tologin(name, password);
					} else {
						Toast toast = Toast.makeText(RegisteredAty.this, "账号已注册", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						if (dialog != null) {
							dialog.dismiss();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				dialog.dismiss();
				Toast.makeText(RegisteredAty.this, "网络不畅", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 判断是否存在该帐号密码
	 * 
	 * @param name
	 * @param password
	 */
	private void tologin(final String name, final String password) {
		// final because the success handler reads this client's HttpContext to find the cookie
		// store.
		final AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("user_name", name);
		params.put("pwd", password);
		// The persistent store receives the server's cookies, which are read back below through
		// ClientContext.COOKIE_STORE.
		PersistentCookieStore cookieStore = new PersistentCookieStore(RegisteredAty.this);
		client.setCookieStore(cookieStore);

		client.post(getText(R.string.uri_prefix) + "/car/weiand/login.action?", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				try {
					// These two are set before reply is checked, so they change even when login is
					// rejected.
					LoginAty.USER_ID = response.optInt("id");
					LoginAty.USER_NAME = name;
					int reply = response.getInt("reply");
					// Only a reply of 3 continues to the logged-in path.
					if (reply == 3) {
						CookieStore mCookieStore = (CookieStore) client.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);
						if (mCookieStore != null) {
							// Each pass overwrites both fields, so the last cookie is kept;
							// cookies a=1 then b=2 leave Cookiename "b" and Cookie "2".
							for (int i = 0; i < mCookieStore.getCookies().size(); i++) {
								LoginAty.Cookie = mCookieStore.getCookies().get(i).getValue();
								LoginAty.Cookiename = mCookieStore.getCookies().get(i).getName();
							}
						}
						// This must be set before saveLogin, because saveLogin writes
						// MainAty.LOGIN and the cookie fields as they stand.
						MainAty.LOGIN = true;
						saveLogin(name, password);
						Intent intent = new Intent();
						intent.setClass(RegisteredAty.this, MainAty.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(RegisteredAty.this, "账号密码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				dialog.dismiss();
				Toast.makeText(RegisteredAty.this, "网络不畅", Toast.LENGTH_SHORT).show();
			}

			// 无响应体（如断网）时走这个重载
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Casting null to String selects the other overload, so both failure kinds share
				// one dismissal and message.
				onFailure(statusCode, headers, (String) null, throwable);
			}

		});

	}

	/**
	 * Every earlier entry in "config" is cleared before the session is written, and commit()
	 * writes synchronously.
	 */
	public void saveLogin(String uid, String pwd) {
		SharedPreferences spConfig = RegisteredAty.this.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spConfig.edit();
		editor.clear();
		editor.putBoolean("login", MainAty.LOGIN);
		editor.putString("cookie", LoginAty.Cookie);
		editor.putString("cookiename", LoginAty.Cookiename);
		editor.putString("name", uid);
		editor.putString("password", pwd);
		editor.putInt("USER_ID", LoginAty.USER_ID);
		editor.commit();
	}

	/**
	 * Packs event, result and data into arg1, arg2 and obj so smshandler can act on them.
	 */
	EventHandler eventHandler = new EventHandler() {
		public void afterEvent(int event, int result, Object data) {
			Message msg = new Message();
			msg.arg1 = event;
			msg.arg2 = result;
			msg.obj = data;
			smshandler.sendMessage(msg);
		}
	};

	/**
	 * Created during activity construction with the no-argument Handler constructor, so messages
	 * are handled on that thread's looper.
	 */
	Handler smshandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event);
			if (result == SMSSDK.RESULT_COMPLETE) {
				System.out.println(event);
				// The phone, password and invitation values are read when the event arrives, not
				// when the code was submitted.
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					String name = registered_et_phone.getText().toString();
					String password = registered_et_passwordfirst.getText().toString();
					String registered = registered_et_invitation.getText().toString();
					dialog.show();
					toRegistra(name, password, registered);
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT).show();
					if (dialog != null) {
						dialog.dismiss();
					}
					// From here on, the next button runs the password and code checks.
					isone = false;
				} else {
					Toast.makeText(getApplicationContext(), "验证码发送失败", Toast.LENGTH_SHORT).show();
				}

			} else {
				((Throwable) data).printStackTrace();
				Toast.makeText(RegisteredAty.this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
		};
	};
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Makes the button tappable again once the 80 seconds end.
			registered_tv_validatewaring.setText("重新验证");
			registered_tv_validatewaring.setClickable(true);
			registered_tv_validatewaring.setBackgroundColor(0xFFFDB900);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Disabling on every tick keeps the button unclickable until onFinish.
			registered_tv_validatewaring.setClickable(false);
			registered_tv_validatewaring.setText(millisUntilFinished / 1000 + "秒");
			registered_tv_validatewaring.setBackgroundColor(0xFFD3D3D3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from updating the button after the activity is destroyed.
		if (timeCount != null) {
			timeCount.cancel();
		}
		SMSSDK.unregisterEventHandler(eventHandler); // 在onDestroy方法中注销执行在OnCreate方法中注册的EventHandler
	}

}
