/*
 * Shows a server page named by the "url" extra in a ProgressWebView, after copying the login
 * cookie held in LoginAty into the web view's cookie store. Pages can call into the app through
 * two JavaScript bridges. Each URL the view tries to open passes through the intercept listener,
 * which handles the back, logout, login and password pages in native code, sends off-site links to
 * another app and loads the rest in place. saveLogin writes LoginAty's static login fields to the
 * "config" preferences that MainAty.onClick reads back.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.dd.DefinedView.LoadingDialog;
import com.dd.DefinedView.ProgressWebView;
import com.dd.Tools.JsMethod;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class MineOtherAty extends Activity {
	ProgressWebView mineother_wv;
	String url ;
	LoadingDialog dialog ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_mineother);
		// getStringExtra gives null when the extra is absent; both the cookie below and the first
		// load use this URL.
		url = this.getIntent().getStringExtra("url");
		dialog = new LoadingDialog(this,R.style.loading_dialog,R.layout.dialog_wait);
		mineother_wv = (ProgressWebView) this.findViewById(R.id.mineother_wv);
		
		//把得到的cookie设置进去
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.getCookie(url);
				// Only when a cookie is held are all old web view cookies removed and one set as
				// name=value (cookie name sid with value abc gives "sid=abc"), so the page sees
				// just this session.
				if(!LoginAty.Cookie.equals("")){
					cookieManager.removeAllCookie();
					cookieManager.setAcceptCookie(true);
					cookieManager.setCookie(url, LoginAty.Cookiename+"="+LoginAty.Cookie);
				}
				// Flushes the cookie before the loadUrl at the end of onCreate requests the page.
				cookieSyncManager.sync();
				
						mineother_wv.getSettings().setAppCacheEnabled(true); //允许客户端缓存网页信息的权限
						mineother_wv.getSettings().setDomStorageEnabled(true);
						mineother_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
						mineother_wv.getSettings().setUseWideViewPort(false);
						mineother_wv.getSettings().setLoadsImagesAutomatically(true);
						mineother_wv.getSettings().setLoadWithOverviewMode(true); 
						mineother_wv.getSettings().setJavaScriptEnabled(true); 
						mineother_wv.getSettings().setBlockNetworkImage(false);
						mineother_wv.setOnTimeoutListener(new ProgressWebView.OnTimeoutListener() {
							@Override
							public void onTimeout(WebView view, String url) {
							}
						});
					
						mineother_wv.getSettings().setDefaultTextEncodingName("utf-8");
						//后台访问js
						mineother_wv.addJavascriptInterface(new JsMethod(this), "js_invoke");
						//后台截取url
						mineother_wv.setOnInterceptUriListener(new ProgressWebView.OnInterceptUriListener() {
							@Override
							public void OnInterceptUri(WebView view, String url) {
								// The exact matches are tested before the prefix check, since each
								// of them also starts with uri_prefix and would otherwise load in
								// place.
								System.out.println(url);
								//判断url是否需要拦截
								if(url.equals(getText(R.string.uri_prefix)+"/car/weiand/back.action")){
									MineOtherAty.this.finish();
								}else if(url.equals(getText(R.string.uri_prefix)+"/car/android/logOut.action?user_id="+LoginAty.USER_ID)){
									//访问网络注销后跳转至登录页面
									AsyncHttpClient client = new AsyncHttpClient();
									// The match includes the current id, e.g. user_id=42. The
									// server is told first: only on success are LoginAty's fields
									// and MainAty.LOGIN cleared and LoginAty opened, while a
									// failure shows a toast and keeps this page.
									client.post(getText(R.string.uri_prefix)+"/car/android/logOut.action?user_id="+LoginAty.USER_ID, new AsyncHttpResponseHandler(){

										@Override
										public void onFailure(int statusCode,
												Header[] headers, byte[] responseBody,
												Throwable error) {
											Toast.makeText(MineOtherAty.this, "网络不畅", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onSuccess(int statusCode,
												Header[] headers, byte[] responseBody) {
											//前端清除user_id与cookie
											LoginAty.USER_ID=0;
											LoginAty.Cookie="";
											LoginAty.Cookiename="";
											LoginAty.USER_NAME="";
											MainAty.LOGIN = false;
											Intent intent = new Intent();
											intent.setClass(MineOtherAty.this, LoginAty.class);
											startActivity(intent);
											finish();
										}
										
									});
								}else if(url.equals(getText(R.string.uri_prefix)+"/car/login.action")){
									
									// Reaching the server's login page clears the same in-memory
									// login state locally, with no network call.
									LoginAty.USER_ID=0;
									LoginAty.Cookie="";
									LoginAty.Cookiename="";
									LoginAty.USER_NAME="";
									MainAty.LOGIN = false;
									Intent intent = new Intent();
									intent.setClass(MineOtherAty.this, LoginAty.class);
									startActivity(intent);
									MineOtherAty.this.finish();
								}else if(url.equals(getText(R.string.uri_prefix)+"/car/weixin/myIndex/toPass.action")){
									// Password retrieval opens RetrieveAty on top, and this
									// activity stays on the stack.
									Intent intent = new Intent();
									intent.setClass(MineOtherAty.this, RetrieveAty.class);
									startActivity(intent);
								}else if(!url.startsWith(getText(R.string.uri_prefix)+"/")){
									//外部链接交给浏览器打开，不在带js接口的页面中加载
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								}else{
									// Links outside uri_prefix + "/" went to ACTION_VIEW above;
									// the rest load in this same view, keeping the cookie and both
									// bridges.
									view.loadUrl(url);
								}
							}
							
						});
						// Second bridge, named login; jslogin only prints the name it receives.
						mineother_wv.addJavascriptInterface(new Object(){
							public void jslogin(String name,String pwd){
								System.out.println("js调用了这个方法:"+name);
								}
							},"login");
				// Loads last, so the first page already has the cookie, settings and listeners.
				mineother_wv.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key event is consumed and handed to ProgressWebView.back, so default handling
		// never finishes this activity on the back key.
		if (mineother_wv != null && keyCode == KeyEvent.KEYCODE_BACK) {
			mineother_wv.back(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Clears the whole "config" file, then stores the given name with LoginAty's user id, cookie
	 * and cookie name under the keys MainAty.onClick reads; commit writes synchronously.
	 * LoginAty's fields must already hold the new session.
	 */
	public void saveLogin(String userName) {
		SharedPreferences user = getSharedPreferences("config", MODE_PRIVATE);// 存数据
		SharedPreferences.Editor editor = user.edit();
		editor.clear();
		editor.putString("name",userName);
		editor.putInt("USER_ID",LoginAty.USER_ID);
		editor.putString("cookie",LoginAty.Cookie);
		editor.putString("cookiename",LoginAty.Cookiename);
		editor.commit();
	}
	
}
