/*
 * Handles push broadcasts by reading an int "action" from the extras, printing every extra and
 * then branching on the action code. Code 10001 only prints the "id" and "messageid" extras. Code
 * 10002 takes "clientid" and posts it to the server, but only while LogoAty.isFirstIn is true. A
 * successful post clears isFirstIn and saves it, so later 10002 broadcasts send nothing. All other
 * codes are ignored.
 */
package com.dd.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dd.MarketAty.LogoAty;
import com.dd.MarketAty.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Set;

import org.apache.http.Header;

/**
 * 推送消息接收
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		System.out.println(context);
		Bundle bundle = intent.getExtras();
		System.out.println(bundle.getInt("action"));
		Set<String> set = bundle.keySet();
		for (String key : set) {

			System.out.println(key + "-------------" + bundle.get(key));
		}
		// getInt returns 0 when "action" is absent, which falls through to default.
		switch (bundle.getInt("action")) {
		case 10001:
			String taskid = bundle.getString("id");
			String messageid = bundle.getString("messageid");
			System.out.println(taskid + "-----" + messageid);
			break;
		case 10002:
			String cid = bundle.getString("clientid");
			if (LogoAty.isFirstIn) {
				Log.e("clientid", cid);
				AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

				RequestParams params = new RequestParams();
				params.put("clientid", cid);
				String url = context.getText(R.string.uri_prefix)
						+ "/car/push/insertcheck.action?";
				asyncHttpClient.post(url, params,
						new AsyncHttpResponseHandler() {

							// A failed post leaves isFirstIn true, so the next 10002 broadcast
							// sends the client id again.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {

							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {

								LogoAty.isFirstIn = false;
								System.out.println(LogoAty.isFirstIn);
								// 设置程序第一启动的标识
								SharedPreferences pref = context
										.getSharedPreferences("market",
												Context.MODE_PRIVATE);

								Log.e("onDestroy", LogoAty.isFirstIn+"- -- - - -");
								SharedPreferences.Editor editor = pref.edit();
								// clear() removes every key in the "market" file before the flag
								// is written, so isFirstIn is the only entry left after the
								// commit.
								editor.clear();
								editor.putBoolean("isFirstIn",
										LogoAty.isFirstIn);
								editor.commit();

							}

						});

			}
			break;

		default:
			break;
		}

	}

}
