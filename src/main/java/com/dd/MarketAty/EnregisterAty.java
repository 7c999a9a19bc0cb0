/*
 * Shows an invite page in a ProgressWebView that carries the login cookie, and lets the user share
 * an invite code. The code is LoginAty.USER_NAME, read once in onCreate before into() builds the
 * screen. The invite button opens a dialog whose QQ and Wechat buttons call showShare, which
 * shares straight to the chosen platform through ShareSDK with a link to the selectone page for
 * that code. Links followed inside the page pass through a WebViewClient that sends logout and
 * login links to LoginAty and loads all others in place.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.dd.DefinedView.ProgressWebView;

public class EnregisterAty extends Activity
{

	LinearLayout enregister_back_btn, enregister_invite_btn;
	ProgressWebView enregister_wv;
	String url;
	String num;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_enregister);
		// Read once here; a later change to LoginAty.USER_NAME is not seen by this screen.
		num = LoginAty.USER_NAME;
		into();
	}

	private void into()
	{
		enregister_back_btn = (LinearLayout) this
				.findViewById(R.id.enregister_back_btn);
		enregister_invite_btn = (LinearLayout) this
				.findViewById(R.id.enregister_invite_btn);
		enregister_wv = (ProgressWebView) this.findViewById(R.id.enregister_wv);
		enregister_back_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		enregister_invite_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				AlertDialog.Builder builder = new AlertDialog.Builder(EnregisterAty.this);
				View view = LayoutInflater.from(EnregisterAty.this).inflate(
						R.layout.enregister_share, null);
				builder.setView(view);
				TextView enregister_invite_tv_num = (TextView) view
						.findViewById(R.id.enregister_invite_tv_num);
				Button enregister_share_qq = (Button) view
						.findViewById(R.id.enregister_share_qq);
				Button enregister_share_weixin = (Button) view
						.findViewById(R.id.enregister_share_weixin);
				Button enregister_share_back = (Button) view
						.findViewById(R.id.enregister_share_back);
				// The dialog is shown before its text and listeners are set; they act on the shown
				// views, and each share button dismisses the dialog after sharing.
				final AlertDialog alertDialog = builder.show();
				enregister_invite_tv_num.setText("邀请码为：" + num);
				enregister_share_qq.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						String text = "我的邀请码" + num;
						String name = QQ.NAME;
						showShare(text, name);
						alertDialog.dismiss();
					}
				});
				enregister_share_weixin.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						String text = "我的邀请码是：" + num;
						String name = Wechat.NAME;
						showShare(text, name);
						Log.i("微信", "点击");
						alertDialog.dismiss();
					}
				});
				enregister_share_back.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
					}
				});

			}

			// Declared inside the anonymous listener so the dialog's button listeners can call it.
			// Both branches use QQ.ShareParams: for Wechat.NAME it is a web-page share whose URL
			// is the selectone link, for any other name that link becomes the title link.
			// Platform.share sends at once, with no share panel.
			private void showShare(String text, String name)
			{

				QQ.ShareParams sp = new QQ.ShareParams();
				if (name.equals(Wechat.NAME))
				{
					sp.setShareType(Platform.SHARE_WEBPAGE);
					sp.setTitle("测试分享的标题");
					sp.setUrl(getText(R.string.uri_prefix)
							+ "/car/invite/selectone.action?name=" + num);
					sp.setText(text);
				} else
				{
					sp.setTitle("测试分享的标题");
					sp.setTitleUrl(getText(R.string.uri_prefix)
							+ "/car/invite/selectone.action?name=" + num); // 标题的超链接
					sp.setText(text);
					sp.setSite("发布分享的网站名称");
					sp.setSiteUrl("发布分享网站的地址");
				}

				Platform platform = ShareSDK.getPlatform(name);
				platform.share(sp);

			}
		});

		url = this.getIntent().getStringExtra("url");
		// Same cookie set-up as in BusinessesAty: all cookies are removed, and one name=value
		// cookie for the start URL is added only when LoginAty.Cookie is not empty.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance(); // 这样就把httpclient中的Cookies同步给了webview
		cm.removeAllCookie();
		cm.setAcceptCookie(true);
		if (!LoginAty.Cookie.equals(""))
		{
			cm.setCookie(url, LoginAty.Cookiename + "=" + LoginAty.Cookie);
		}
		CookieSyncManager.getInstance().sync();

		enregister_wv.getSettings().setAppCacheEnabled(true);
		enregister_wv.getSettings().setDomStorageEnabled(true);
		enregister_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		enregister_wv.getSettings().setUseWideViewPort(false);
		enregister_wv.getSettings().setLoadsImagesAutomatically(true); // 支持图片加载
		enregister_wv.getSettings().setLoadWithOverviewMode(true);
		WebSettings webSettings = enregister_wv.getSettings();
		webSettings.setJavaScriptEnabled(true);

		enregister_wv.getSettings().setBlockNetworkImage(false);

		enregister_wv.loadUrl(url);
		enregister_wv.setWebViewClient(new WebViewClient()
		{
			// Returns true for every link, so the WebView never navigates by itself; only the last
			// branch loads the link in this view. Here the login branch resets only USER_ID and
			// leaves the cookie fields as they are.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.equals(getText(R.string.uri_prefix)
						+ "/car/android/logOut.action?user_id="
						+ LoginAty.USER_ID))
				{
					LoginAty.USER_ID = 0;
					Intent intent = new Intent();
					intent.setClass(EnregisterAty.this, LoginAty.class);
					startActivity(intent);
				} else if (url.equals(getText(R.string.uri_prefix)
						+ "/car/login.action"))
				{
					LoginAty.USER_ID = 0;
					Intent intent = new Intent();
					intent.setClass(EnregisterAty.this, LoginAty.class);
					startActivity(intent);
					finish();
				} else
				{// 加载网页
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * The back key is handed to the web view's back method; every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (enregister_wv != null && keyCode == KeyEvent.KEYCODE_BACK)
		{
			enregister_wv.back(keyCode, event);
		}
		return false;
	}
}
