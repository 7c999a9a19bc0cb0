/*
 * Bridge object whose toPurchase method page JavaScript can call, opening PurchaseAty with the
 * given url.
 */
package com.dd.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dd.MarketAty.PurchaseAty;

/**
 * 网页通过js_invoke调用的方法
 */
public class JsMethod {

	Context context;

	public JsMethod(Context context) {
		this.context = context;
	}

	/** 打开购买页面 */
	@JavascriptInterface
	public void toPurchase(String url) {
		Intent intent = new Intent(context, PurchaseAty.class);
		intent.putExtra("url", url);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
