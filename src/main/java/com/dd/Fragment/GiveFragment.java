/*
 * Hosts a server page in a progress web view and, while MainAty.TOGIVE is set, reloads it on every
 * start with the login cookie taken from LoginAty's static fields. onCreateView builds the view
 * and its listener before onStart uses give_wv, and onDestroyView clears both the flag and the
 * static view. Each link the page follows passes through an intercept listener. It sends the login
 * page to LoginAty and exposes the js_invoke bridge only on pages from the app's own server.
 */
package com.dd.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dd.DefinedView.ProgressWebView;
import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.MainAty;
import com.dd.MarketAty.R;
import com.dd.Tools.JsMethod;

public class GiveFragment extends Fragment {

	View view;
	@Override
	public void onStart() {
		super.onStart();
		// The address is the uri_prefix string resource plus a fixed path, so changing that
		// resource moves every page this fragment loads.
		url= getText(R.string.uri_prefix) + "/car/android/toFreesend.action";
		
		if(MainAty.TOGIVE){
			Log.e("give", MainAty.LOGIN+LoginAty.Cookiename+ LoginAty.USER_ID+"");
			CookieSyncManager.createInstance(getActivity());
			CookieManager coo = CookieManager.getInstance();
			// Cookies are cleared before the session cookie is set, so the page never sees a
			// cookie from an earlier login; an empty LoginAty.Cookie leaves the jar empty and the
			// page loads without a session.
			coo.removeAllCookie();
			coo.setAcceptCookie(true);
			if(!LoginAty.Cookie.equals("")){
				coo.setCookie(url, LoginAty.Cookiename +"="+ LoginAty.Cookie);
			}
			// Syncing pushes the cookie into the web view's store before loadUrl, so the first
			// request carries it.
			CookieSyncManager.getInstance().sync();
			give_wv.loadUrl(url);
		}
	}
	Context context;
	/**
	 * Static so other code can reach the view; it is set in into() and reset to null in
	 * onDestroyView, so it is null whenever no view exists.
	 */
	public static ProgressWebView give_wv;
	String url;

	public GiveFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_give, container, false);
		into();
		return view;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the flag means a recreated view stays blank until something sets TOGIVE again.
		MainAty.TOGIVE = false;
		give_wv = null;
	}
	
	private void into() {
		give_wv = (ProgressWebView) view.findViewById(R.id.give_wv);
		give_wv.getSettings().setAppCacheEnabled(true);
		give_wv.getSettings().setDomStorageEnabled(true);
		give_wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		give_wv.getSettings().setUseWideViewPort(false);
		give_wv.getSettings().setLoadsImagesAutomatically(true);
		give_wv.getSettings().setLoadWithOverviewMode(true);
		give_wv.getSettings().setJavaScriptEnabled(true);
		give_wv.getSettings().setBlockNetworkImage(false);
		// The first page comes from uri_prefix, so the bridge starts exposed.
		give_wv.addJavascriptInterface(new JsMethod(getActivity()), "js_invoke");
		
		give_wv.setOnInterceptUriListener(new ProgressWebView.OnInterceptUriListener() {
			
			@Override
			public void OnInterceptUri(WebView view, String url) {
				System.out.println(GiveFragment.this.isAdded());
				// The callback can arrive after the fragment is detached, when getText and
				// getActivity have no activity, so nothing is done then.
				if(GiveFragment.this.isAdded()){
					// Only an exact match of the login address counts; the static session fields
					// are wiped first, so the rest of the app treats the user as logged out.
					if(url.equals(getText(R.string.uri_prefix)+"/car/login.action")){
						LoginAty.USER_ID=0;
						LoginAty.Cookie="";
						LoginAty.Cookiename="";
						LoginAty.USER_NAME="";
						
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginAty.class);
						startActivity(intent);
					}else{
						System.out.println(url);
						// js_invoke is added for same-origin pages and removed for all others, so
						// pages from other hosts cannot call JsMethod.
						if(isAppUrl(url)){
							view.addJavascriptInterface(new JsMethod(getActivity()), "js_invoke");
						}else{
							view.removeJavascriptInterface("js_invoke");
						}
						view.loadUrl(url);
					}
				}
			}
		});

	}

	private boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(getText(R.string.uri_prefix).toString());
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}
}
