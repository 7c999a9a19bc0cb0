/*
 * Shows a server web page in a ProgressWebView that carries the login cookie from LoginAty's
 * static fields, and steers navigation inside that page. into() builds the whole screen: it syncs
 * the cookie, configures the view and loads the start URL from the intent extra "url", then wires
 * listeners for page completion, link interception, the back button and the share button. The
 * share button asks the server for share data about the current page and passes it to showShare,
 * which opens the ShareSDK one-key share panel. The start URL and title kept in fields later
 * decide whether back closes the screen or returns to the start page, and when the title is
 * restored.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.dd.DefinedView.LoadingDialog;
import com.dd.DefinedView.ProgressWebView;
import com.dd.Fragment.MainInterfaceFragment;
import com.dd.Tools.JsMethod;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;

public class BusinessesAty extends Activity
{

	LinearLayout businesses_back_btn;
	/**
	 * Static, so each onCreate overwrites it with the newest instance's web view.
	 */
	public static ProgressWebView businesses_wv;
	TextView businesses_title;
	ImageView businesses_web_error;
	LinearLayout businesses_share_ib;
	public static boolean isSuccess = false;
	LoadingDialog dialog;
	/**
	 * Set in showShare's customize callback when a platform is picked: true for QQ, QZone and
	 * Wechat, false for SinaWeibo and WechatMoments; any other platform leaves the previous value.
	 */
	public static boolean isaddgold; // 看是否分享成功

	/**
	 * Title and start URL from the intent; the completion listener and both back handlers compare
	 * the current page against url.
	 */
	String title;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.aty_businesses);
		into();
	}

	private void into()
	{
		dialog = new LoadingDialog(this, R.style.loading_dialog,
				R.layout.dialog_wait);

		Intent intent = this.getIntent();
		url = intent.getStringExtra("url");
		businesses_title = (TextView) this.findViewById(R.id.businesses_title);
		// Every stored cookie is removed, then one name=value cookie is set for the start URL, but
		// only when LoginAty.Cookie is not empty; this runs before loadUrl so the first request
		// already carries it. With an empty cookie the page loads with no cookies at all.
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance(); // 这样就把httpclient中的Cookies同步给了webview
		cm.removeAllCookie();
		cm.setAcceptCookie(true);
		if (!LoginAty.Cookie.equals(""))
		{
			cm.setCookie(url, LoginAty.Cookiename + "=" + LoginAty.Cookie);
		}
		CookieSyncManager.getInstance().sync();

		title = intent.getStringExtra("title");
		businesses_title.setText(title);

		businesses_web_error = (ImageView) this
				.findViewById(R.id.businesses_web_error);
		businesses_back_btn = (LinearLayout) this
				.findViewById(R.id.businesses_back_btn);
		businesses_wv = (ProgressWebView) this
				.findViewById(R.id.businesses_wv);

		businesses_wv.getSettings().setAppCacheEnabled(true);
		businesses_wv.getSettings().setDomStorageEnabled(true);
		businesses_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		businesses_wv.getSettings().setUseWideViewPort(false);
		businesses_wv.getSettings().setLoadsImagesAutomatically(true); // 支持图片加载
		businesses_wv.getSettings().setLoadWithOverviewMode(true);
		WebSettings webSettings = businesses_wv.getSettings();
		webSettings.setJavaScriptEnabled(true);

		businesses_wv.getSettings().setBlockNetworkImage(false);

		businesses_share_ib = (LinearLayout) this
				.findViewById(R.id.businesses_share_ib);

		businesses_wv.loadUrl(url);




		// Stays hidden until the completion listener decides the finished page may be shared.
		businesses_share_ib.setVisibility(View.INVISIBLE);

		// 允许与js交互
		businesses_wv.addJavascriptInterface(new JsMethod(
				BusinessesAty.this), "js_invoke");
		// Runs when a page finishes loading. The title, changed by the record and address branches
		// of the link listener, is put back only when the start URL itself finishes. The share
		// button shows only for URLs containing "toKnow" past index 0, and then only when the
		// start title is not "兑换"; every other page hides it.
		businesses_wv.setOnCompleteListener(new ProgressWebView.OnCompleteListener()
		{

			@Override
			public void OnComplete(WebView view, String url)
			{
				if (url.equals(BusinessesAty.this.url))
				{
					businesses_title.setText(title);
				}
				if (url.indexOf("toKnow")>0)
				{
					if(title.equals("兑换")){
						businesses_share_ib.setVisibility(View.INVISIBLE);
					}else{
						businesses_share_ib.setVisibility(View.VISIBLE);
					}
				}else{
					businesses_share_ib.setVisibility(View.INVISIBLE);
					
				}
				

			}
		});
		// Every link the page follows comes here, and each branch loads it in this view, hands it
		// elsewhere or drops it. Branches are tested top to bottom, so the exact logout, login,
		// record and address URLs win over the external-link test and the generic "check" rule.
		// Those exact URLs embed the current LoginAty.USER_ID, so a link carrying another id falls
		// through to the later rules.
		businesses_wv.setOnInterceptUriListener(new ProgressWebView.OnInterceptUriListener()
		{
			@Override
			public void OnInterceptUri(WebView view, String url)
			{
				System.out.println(url + "连接");
				if (url.equals(getText(R.string.uri_prefix)
						+ "/car/android/logOut.action?user_id="
						+ LoginAty.USER_ID))
				{
					// Logout clears only USER_ID and opens LoginAty; this activity is not finished
					// and stays on the back stack.
					LoginAty.USER_ID = 0;
					Intent intent = new Intent();
					intent.setClass(BusinessesAty.this, LoginAty.class);
					startActivity(intent);
				} else if (url.equals(getText(R.string.uri_prefix)
						+ "/car/login.action"))
				{
					// The login page instead clears all four login fields and finishes this
					// activity.
					LoginAty.USER_ID = 0;
					LoginAty.Cookie = "";
					LoginAty.Cookiename = "";
					LoginAty.USER_NAME = "";
					Intent intent = new Intent();
					intent.setClass(BusinessesAty.this, LoginAty.class);
					startActivity(intent);
					finish();
				} else if (url.equals(getText(R.string.uri_prefix)
						+ "/car/android/record.action?user_id="
						+ LoginAty.USER_ID))
				{
					// The title is changed before loading and stays until the start URL finishes
					// again.
					businesses_title.setText("兑换记录");
					view.loadUrl(url);
				}else if (url.equals(getText(R.string.uri_prefix)
						+ "/car/android/shAddress.action?user_id="
						+ LoginAty.USER_ID))
				{
					businesses_title.setText("修改收货地址");
					view.loadUrl(url);
				}
				else if (!url.startsWith(getText(R.string.uri_prefix) + "/"))
				{// 外部链接交给浏览器打开，不在带js接口的页面中加载
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				else if(url.indexOf("check")>0)
				{
					System.out.println(url);
					// The appended suffix depends on the start page, not on the link: a start URL
					// containing "toHot" adds "1", one containing "toNear" adds "2" plus the
					// latitude and longitude from MainInterfaceFragment, and any other adds "0".
					// For example, with a "toHot" start page a check link L loads as L1.
					if (BusinessesAty.this.url.indexOf("toHot")>0)
					{
						 view.loadUrl(url+"1");
					}else if (BusinessesAty.this.url.indexOf("toNear")>0)
					{
						view.loadUrl(url+"2"+"&userlati="+MainInterfaceFragment.Latitude+"&userlong="+MainInterfaceFragment.Longitude);
					}else{
						 view.loadUrl(url+"0");
					}
					
				}
				else
				{
					// Remaining links under the server prefix load in place.
					view.loadUrl(url);
				}
			}
		});
		// Finishes when nothing is loaded, when the start page is showing, or when the current
		// page contains "check"; any other page jumps straight back to the start URL rather than
		// stepping through history.
		businesses_back_btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (businesses_wv != null)
				{
					System.out.println(url+"---------------"+businesses_wv.getUrl());
					if (businesses_wv.getUrl() == null || businesses_wv.getUrl().equals(url))
					{
						finish();
					} else
					{
						if (businesses_wv.getUrl().indexOf("check")>0)
						{
							finish();
						}else{
							businesses_wv.loadUrl(url);
						}
						
					}
				}
			}
		});
		businesses_share_ib.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{// 分享

				// Expects the current URL to hold an '=' with an '&' somewhere after it; the id is
				// the text between the first of each, so "...?id=42&t=1" gives "42".
				String targetUrl = businesses_wv.getUrl();
				String s = targetUrl.substring(targetUrl.indexOf("=") + 1,
						targetUrl.indexOf("&"));
				System.out.println(s);
				AsyncHttpClient ahc = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("id", s);
				// The reply must hold link, image and description; the image value is joined onto
				// the upload path under the server prefix. A missing key throws JSONException,
				// which is printed, and no share panel opens.
				ahc.post(getText(R.string.uri_prefix)
						+ "/car/share/share1.action?", params,
						new JsonHttpResponseHandler()
						{
							public void onSuccess(int statusCode,
									org.apache.http.Header[] headers,
									org.json.JSONObject response)
							{

								try
								{
									System.out.println(response);
									showShare(response.getString("link"),
											getText(R.string.uri_prefix)
													+ "/car/ueditor/jsp/upload/image/"
													+ response
															.getString("image"),
											response.getString("description"));

								} catch (JSONException e)
								{
									e.printStackTrace();
								}

								super.onSuccess(statusCode, headers, response);

							};

						});
			}
		});
	}

	/**
	 * Same rule as the back button except that a "check" page is sent to the start URL instead of
	 * closing the screen. Returns false for every key, the back key included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (businesses_wv != null)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)//返回键
			{
				if (businesses_wv != null)
				{
					System.out.println(url+businesses_wv.getUrl());
					if (businesses_wv.getUrl() == null || businesses_wv.getUrl().equals(url))
					{
						finish();
					} else
					{
						businesses_wv.loadUrl(url);
					}
				}
			}
		}
		return false;
	}

	private void showShare(final String url, final String imgURL,
			final String text)
	{
		// The SDK is initialised before the OnekeyShare panel is built and shown.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// Called with the platform the user picked; each branch fills that platform's fields and
		// sets isaddgold, and a platform matching no branch gets no changes from this callback.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback()
		{
			public void onShare(Platform platform, Platform.ShareParams paramsToShare)
			{
				if (platform.getName().equals(QQ.NAME))
				{ // 点击的确定以后，是否判定为分享成功
					isaddgold = true;
					paramsToShare.setTitle("大便宜");
					paramsToShare.setTitleUrl(url);
					paramsToShare.setText(text);
					paramsToShare.setImageUrl(imgURL);
				} else if (platform.getName().equals(QZone.NAME))
				{
					isaddgold = true;
					paramsToShare.setTitle("大便宜");
					paramsToShare.setTitleUrl(url); // 标题的超链接
					paramsToShare.setText(text);
					paramsToShare.setSite("大便宜");
					paramsToShare.setSiteUrl(url);
					paramsToShare.setImageUrl(imgURL);
				} else if (platform.getName().equals(SinaWeibo.NAME))
				{
					isaddgold = false;
					// SinaWeibo gets text only, with the link appended straight after the
					// description.
					paramsToShare.setText(text + url);
				} else if (platform.getName().equals(Wechat.NAME))
				{
					isaddgold = true;
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
					paramsToShare.setTitle(text);
					paramsToShare.setUrl(url);
					paramsToShare.setText(text);
					paramsToShare.setImageUrl(imgURL);
				} else if (platform.getName().equals(WechatMoments.NAME))
				{
					isaddgold = false;
					paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
					paramsToShare.setTitle(text);
					paramsToShare.setUrl(url);
					paramsToShare.setText(text);
					paramsToShare.setImageUrl(imgURL);
				}
			}
		});

		// The same image serves as enabled and disabled logo for the extra copy-link entry, whose
		// listener puts the shared link on the clipboard and shows a toast.
		Bitmap enableLogo = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.share_links);
		Bitmap disableLogo = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.share_links);
		String label = "复制链接";
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClipboardManager mClipboardManager = (ClipboardManager) BusinessesAty.this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("Label", url);
				mClipboardManager.setPrimaryClip(mClipData);
				Toast.makeText(BusinessesAty.this, "已经复制", Toast.LENGTH_LONG)
						.show();
			}
		};
		oks.setCustomerLogo(enableLogo, disableLogo, label, listener);
		oks.show(this);

	}

	/**
	 * Saves the login state from LoginAty's static fields plus the given name in the private
	 * "config" preferences. clear() first removes every other key in that file, so only these four
	 * remain, and commit() writes synchronously.
	 */
	public void saveLogin(String num)
	{
		SharedPreferences sp = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.putString("cookie", LoginAty.Cookie);
		editor.putString("cookiename", LoginAty.Cookiename);
		editor.putString("name", num);
		editor.putInt("USER_ID", LoginAty.USER_ID);
		editor.commit();
	}
}
