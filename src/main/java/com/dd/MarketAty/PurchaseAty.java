/*
 * Shows a web page whose link comes from the launching intent's "url" extra in a ProgressWebView.
 * When that link starts with the server prefix resource, the page gets the session cookie held in
 * LoginAty's static fields and a JsMethod bridge named "js_invoke". Intercepted links are then
 * routed: some server paths close this screen or return to LoginAty, outside links from a server
 * page open in the system browser, and anything else loads in place. The back key is handed to the
 * web view.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.dd.DefinedView.ProgressWebView;
import com.dd.Tools.JsMethod;

/**
 * 进入购买页面
 *
 */
public class PurchaseAty extends Activity {
	ProgressWebView purchase_wv;// 进度条webview
	LinearLayout purchase_btn_back;// 返回按钮
	String url;// 要加载页面的链接

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_purchase);
		purchase_btn_back = (LinearLayout) findViewById(R.id.purchase_btn_back);
		purchase_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});
		// 链接
		url = getIntent().getStringExtra("url");

		Log.e("url", url);
		purchase_wv = (ProgressWebView) findViewById(R.id.purchase_wv);

		// /添加cookie
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		// 移除cookie缓存
		cookieManager.removeAllCookie();

		// 保存cookie
		cookieManager.setAcceptCookie(true);

		// A cookie is added only when a session value exists and the link is on the server, e.g.
		// Cookiename "sid" and Cookie "abc" give "sid=abc".
		if (!LoginAty.Cookie.equals("") && isServerUrl(url)) {
			String cookie = LoginAty.Cookiename + "=" + LoginAty.Cookie;
			cookieManager.setCookie(url, cookie);
		}
		// 同步cookie
		CookieSyncManager.getInstance().sync();

		// 将图片调整到适合webview的大小
		purchase_wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 缓存
		purchase_wv.getSettings().setAppCacheEnabled(true);

		/**
		 * 设置WebView属性，能够执行Javascript脚本
		 */
		purchase_wv.getSettings().setDomStorageEnabled(true);
		purchase_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		purchase_wv.getSettings().setUseWideViewPort(false);
		// 支持自动加载图片
		purchase_wv.getSettings().setLoadsImagesAutomatically(true);
		purchase_wv.getSettings().setLoadWithOverviewMode(true);
		purchase_wv.getSettings().setJavaScriptEnabled(true);
		purchase_wv.getSettings().setBlockNetworkImage(false);
		purchase_wv.loadUrl(url);

		// 将该activity加入js识别
		if (isServerUrl(url)) {
			// Only server pages get the bridge, so a page opened from another host has no
			// js_invoke object.
			purchase_wv.addJavascriptInterface(new JsMethod(this), "js_invoke");
		}

		// 截获url链接
		purchase_wv.setOnInterceptUriListener(new ProgressWebView.OnInterceptUriListener() {

			@Override
			public void OnInterceptUri(WebView view, String url) {
				// Each match compares the whole string, including the current USER_ID, so a link
				// with reordered or extra query parameters falls through to the later branches.
				if (url.equals(getText(R.string.uri_prefix) + "/car/myIndex/myGold.action?user_id=" + LoginAty.USER_ID)) {
					finish();
				} else if (url.equals(getText(R.string.uri_prefix) + "/car/android/logOut.action?user_id=" + LoginAty.USER_ID)) {
				//注销。重新返回到登陆界面。
					LoginAty.USER_ID = 0;
					Intent intent = new Intent();
					intent.setClass(PurchaseAty.this, LoginAty.class);
					startActivity(intent);
				}else if(url.equals(getText(R.string.uri_prefix) + "/car/login.action")){
				//返回登陆界面
					LoginAty.USER_ID = 0;
					LoginAty.Cookie="";
					LoginAty.Cookiename="";
					LoginAty.USER_NAME="";
					Intent intent = new Intent();
					intent.setClass(PurchaseAty.this, LoginAty.class);
					startActivity(intent);
					finish();
				}else if(isServerUrl(PurchaseAty.this.url) && !isServerUrl(url)){
				//带js接口的页面中，外部链接交给浏览器打开
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}else {
					view.loadUrl(url);
				}
			}
		});

	}

	/**
	 * 链接是否属于本应用服务器
	 */
	private boolean isServerUrl(String link) {
		// The trailing slash limits matches to the path boundary: a prefix P matches "P/x" but not
		// "Px".
		String prefix = getText(R.string.uri_prefix) + "/";
		return link != null && link.startsWith(prefix);
	}

	/**
	 * 是否通过返回键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (purchase_wv != null && keyCode == KeyEvent.KEYCODE_BACK) {
			purchase_wv.back(keyCode, event);
			// Returning true consumes the back key, so the default handling that would finish the
			// activity does not run while the web view exists.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
