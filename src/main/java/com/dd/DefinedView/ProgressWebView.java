/*
 * Extends WebView with a 3-pixel progress bar that stays at the top of the visible area, a timeout
 * for each page load, and a local error page that replaces the content when a load fails or times
 * out. The constructor installs a WebChromeClient that drives the bar and shows JavaScript alerts
 * as dialogs. It also installs a WebViewClient that records failures, restarts the timeout timer
 * on each page start and passes link clicks to an optional listener. The shared flags error and
 * timeont mark that a substituted page is showing, so back() and toback() step back twice over it.
 * Timeout events reach the listener through mHandler.
 */
package com.dd.DefinedView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * WebView的扩展功能
 */
public class ProgressWebView extends WebView {

	/**
	 * The context is cast to Activity, so inflating this view with a non-Activity context throws
	 * ClassCastException; back navigation later uses that Activity to finish the screen.
	 */
	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		this.activity=(Activity) context;
		// WebView lays out children in AbsoluteLayout coordinates, so the bar is full width, 3
		// pixels high, at 0,0; onScrollChanged keeps it at the top while the content scrolls.
		progressbar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 3, 0, 0));
		
		button=new Button(context);
		// Placed at y 3, just under the bar.
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 3));
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the last load timed out, the URL that timed out is loaded again and the
				// flag cleared, otherwise the current page is reloaded; the error flag is then
				// handled the same way with errorUrl.
				if (timeont) {
					loadUrl(timeouturl);
					timeont=false;
				}else {
					reload();
				}
				if (error) {
					loadUrl(errorUrl);
					error=false;
				}else {
					reload();
				}
			}
		});
		
		addView(progressbar);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The failing URL is kept for the retry button, then the local error page is
				// loaded; error stays true until a retry or a double back step clears it.
				errorUrl=failingUrl;
				view.loadUrl(errorLoad);
				error=true;
				if (mOnErrorListener!=null) {
					mOnErrorListener.onError(ProgressWebView.this, failingUrl, errorCode, description);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A new timer starts on every page start and the earlier one is cancelled, so only
				// the current page can time out.
				if (timeCount != null) {
					timeCount.cancel();
				}
				// Counts down outtime ms (30000 by default) in 1-second ticks; only onFinish does
				// any work.
				timeCount = (TimeCount) new TimeCount(outtime, 1000).start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mOnCompleteListener!=null) {
					mOnCompleteListener.OnComplete(view, url);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (mOnInterceptUriListener!=null) {
					mOnInterceptUriListener.OnInterceptUri(view, url);
				}else {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * Timeout per page load in milliseconds.
	 */
	private long outtime=30000;
	
	private ProgressBar progressbar;

	/** 当前页面的超时计时 */
	private TimeCount timeCount;

	private Button button;

	/**
	 * 超时时间（毫秒）
	 * 
	 * @param outtime
	 */
	private void setOutTime(long outtime) {
		this.outtime = outtime;
	}
	
	/**
	 * 加载错误界面
	 * 
	 * @param errorLoad
	 */
	private void setErrorLoad(String errorLoad) {
		this.errorLoad = errorLoad;
	}

	private void setTimeOut(String timeoutLoad) {
		this.timeoutLoad = timeoutLoad;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mOnCompleteListener = listener;
	}

	public void setOnInterceptUriListener(OnInterceptUriListener listener) {
		mOnInterceptUriListener = listener;
	}
	
	public void setOnErrorListener(OnErrorListener listener){
		mOnErrorListener=listener;
	}

	public void setOnTimeoutListener(OnTimeoutListener listener) {
		mOnTimeoutListener = listener;
	}

	OnCompleteListener mOnCompleteListener;
	OnInterceptUriListener mOnInterceptUriListener;
	OnErrorListener mOnErrorListener;
	private OnTimeoutListener mOnTimeoutListener;
	/** 超时标志位 */
	boolean timeont = false;
	/** 加载错误标志位 */
	boolean error = false;
	/** 加载错误资源 */
	String errorLoad = "file:///android_asset/loadingerror.html";
	/** 超时资源 */
	String timeoutLoad = "file:///android_asset/loadingerror.html";
	/** 错误网页URL */
	String errorUrl;
	/** 超时网页URL */
	String timeouturl;
	Context context;
	
	public interface OnCompleteListener {
		void OnComplete(WebView view,String url);
	}

	public interface OnInterceptUriListener {
		void OnInterceptUri(WebView view,String url);
	}
	
	public interface OnErrorListener {
		void onError(WebView view,String failingUrl, int errorCode,String description);
	}

	public interface OnTimeoutListener {
		void onTimeout(WebView view, String failingUrl);
	}
	
	Activity activity;

	/**
	 * Created while the view is constructed, so it delivers on that thread's looper; msg.obj
	 * carries the URL that timed out.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mOnTimeoutListener != null) {
				mOnTimeoutListener.onTimeout(ProgressWebView.this,
						(String) msg.obj);
			}
		}
	};

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Children of a WebView scroll with its content, so the bar's position is set to the
		// scroll offset to keep it pinned at the visible top-left.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar
				.getLayoutParams();
		lp.x = l;
		lp.y = t;
		progressbar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	/**
	 * For the Back key, steps back in history. When error or timeont is set it takes a second step
	 * to pass the substituted page, then clears error if set, else timeont. It finishes the
	 * Activity when history runs out. Any other key also finishes the Activity, and the method
	 * always returns false.
	 */
	public boolean back(int keyCode, KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (canGoBack()) {
				if (error||timeont) {
					System.out.println("一次");
					goBack();
					System.out.println(canGoBack());
		            if (canGoBack()) {
		            	System.out.println("二次");
		            	goBack();
		            	if (error) {
		            		error=false;
		            	}else {
		            		timeont=false;
		            	}
		            }else{
		            	activity.finish();
		            }
				}else {					
					goBack();
				}
			}else {
				activity.finish();
			}
        }else {
			activity.finish();
		}
		return false;
	}
	
	/**
	 * Same navigation as back(), without checking a key code.
	 */
	public boolean toback(){
		if (canGoBack()) {
			if (error||timeont) {
				System.out.println("一次");
				goBack();
				System.out.println(canGoBack());
	            if (canGoBack()) {
	            	System.out.println("二次");
	            	goBack();
	            	if (error) {
	            		error=false;
	            	}else {
	            		timeont=false;
	            	}
	            }else{
	            	activity.finish();
	            }
			}else {					
				goBack();
			}
		}else {
			activity.finish();
		}
		return false;
	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar hides; any lower value shows it again, so each new page load makes it
			// reappear.
			if (newProgress == 100) {
				progressbar.setVisibility(GONE);
			} else {
				if (progressbar.getVisibility() == GONE)
					progressbar.setVisibility(VISIBLE);
				progressbar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {			
			// The dialog cannot be cancelled, but the JsResult is confirmed at once, so the page
			// script goes on without waiting for the user; returning true suppresses WebView's own
			// alert.
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("大便宜提醒您：").setMessage(message).setPositiveButton("确定", null);
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();			
			dialog.show();
			result.confirm();
			return true;
		}
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// Runs outtime ms after the last page start; it counts as a timeout only if progress
			// is below 100. For example, a page at 80% after 30000 ms has its URL saved and
			// loading stopped. The timeout page is then loaded, and the URL is posted to mHandler
			// so the listener runs after this callback.
			if (getProgress() < 100) {
				timeouturl = getUrl();
				timeont = true;
				stopLoading();// 停止加载
				Message msg = new Message();
				msg.what = 1;
				msg.obj = timeouturl;
				loadUrl(timeoutLoad);
				mHandler.sendMessage(msg);
			}
		}
	}
}
