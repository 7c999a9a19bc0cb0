/*
 * Hosts the app's four-tab home screen: a bottom bar of four LinearLayouts swaps fragments in the
 * main_fl container, recolours the tab labels and icons, and sets the title and the top-right
 * button for the chosen tab. onCreate may start a version check, whose network callback passes the
 * download URL through handler1 to an update dialog; into() then binds the views and adds the
 * first fragment. Login state is split between static fields of LoginAty and this class's LOGIN
 * flag, and onClick reloads LoginAty's fields from the "config" preferences before every click.
 * The back key needs two presses within two seconds to exit, and on the give tab it first steps
 * back through that tab's web view history.
 */
package com.dd.MarketAty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.dd.Fragment.ExchangeFragment;
import com.dd.Fragment.GiveFragment;
import com.dd.Fragment.MainInterfaceFragment;
import com.dd.Fragment.MineFragment;
import com.dd.Tools.CheckUpdate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAty extends FragmentActivity implements View.OnClickListener{
	LinearLayout main_ll_mian,main_ll_give,main_ll_exchange,main_ll_mine,main_enregister_ll;
	ImageView main_btn_mian,main_btn_give,main_btn_mine,main_enregister_btn,main_btn_exchange;
	LinearLayout main_search_btn;
	TextView main_title_tv,main_tv_mian,main_tv_give,main_tv_mine,main_tv_exchange;
	/**
	 * Decides what the top-right button opens: 0 on the main tab (sign page or login), 1 on the
	 * mine tab (settings); any other value does nothing.
	 */
	int main_enregister_btn_type = 0;
	FragmentManager fm;
	/**
	 * Created once in into(); the exchange, give and mine tabs reuse their instances, but the main
	 * tab builds a new MainInterfaceFragment on every visit.
	 */
	Fragment MainInterfaceFragment;
	Fragment ExchangeFragment;
	Fragment giveFragment;
	Fragment MineFragment;
	/**
	 * Gates the give tab: when false, tapping it opens LoginAty instead. This class only reads it,
	 * and MineOtherAty clears it on logout.
	 */
	public static boolean LOGIN;
	/**
	 * Static, so it outlives this activity: once the update dialog is cancelled, later onCreate
	 * calls in the same process skip the version check.
	 */
	static boolean toupdate = true;
	/**
	 * Set when the give tab is shown, after which onKeyDown sends back presses to GiveFragment's
	 * web view first; this class never sets it back to false.
	 */
	public static boolean TOGIVE = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_main);
		ShareSDK.initSDK(this);
		// The check runs asynchronously, so into() builds the UI without waiting for it.
		if(toupdate){
			toCheckUpdate();
		}
		into();
	}
	
	/**
	 * A new intent delivered to this running instance resets the screen to the main tab with a new
	 * MainInterfaceFragment, making the same UI changes as tapping that tab. It relies on fm and
	 * the views that into() bound during onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FragmentTransaction ft = fm.beginTransaction();
		Fragment MainInterfaceFragment = new MainInterfaceFragment();
		main_search_btn.setVisibility(View.VISIBLE);
		main_enregister_btn.setVisibility(View.VISIBLE);
		main_enregister_btn_type = 0;
		main_enregister_btn.setBackgroundResource(R.drawable.enregister);
		main_title_tv.setText("大便宜");
		main_tv_mian.setTextColor(0xFFFDB900);
		main_tv_give.setTextColor(0xFF979797);
		main_tv_mine.setTextColor(0xFF979797);
		main_tv_exchange.setTextColor(0xFF979797);
		main_btn_mian.setBackgroundResource(R.drawable.below_navigation_mian_down);
		main_btn_exchange.setBackgroundResource(R.drawable.below_navigation_exchange);
		main_btn_give.setBackgroundResource(R.drawable.below_navigation_give);
		main_btn_mine.setBackgroundResource(R.drawable.below_navigation_mine);
		ft.replace(R.id.main_fl, MainInterfaceFragment);
		ft.commit();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.e("main", LOGIN+LoginAty.Cookiename+LoginAty.USER_ID);
	}
	/**
	 * update and check are written by the network callback and read later by handler1 and the
	 * dialog button, so they are fields rather than locals.
	 */
	CheckUpdate update;
	boolean check;
	/**
	 * Posts to the version endpoint under uri_prefix and expects JSON with "versionname" and
	 * "url"; CheckUpdate.check compares the server's version name, and its result decides whether
	 * the URL is passed on.
	 */
	private void toCheckUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(getText(R.string.uri_prefix)+"/car/version.action", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String URL = null;
				try {
				String versionname =response.getString("versionname");
				 URL = response.getString("url");
				 update = new CheckUpdate(MainAty.this);
				check = update.check(versionname);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// If a key is missing or the package lookup throws, check keeps its earlier value,
				// which is false on the first run, so no dialog appears.
				if(check){
					
					// The URL travels as msg.obj and handler1 casts it back to a String.
					Message msg = new Message();
					msg.obj = URL;
					handler1.sendMessage(msg);
				}
				
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there and may show
	 * a dialog; it tests check again before building it.
	 */
	Handler handler1 = new Handler(){
		public void handleMessage(Message msg) {
			final String url = (String) msg.obj;
			if(check){
				AlertDialog.Builder builder = new AlertDialog.Builder(MainAty.this);
				builder.setTitle("有更新");
				builder.setMessage("请下载更新，以获得更好的服务");
				builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// update was assigned in the same callback that sent this message, so it
						// is set by the time the button is tapped.
						update.Update(url);
						
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the static flag changes here; the dialog closes on its own as the
						// button is pressed.
						toupdate  = false;
						
					}
				});
				builder.show();
			}
		};
	};
	
	/**
	 * Binds every view once and creates the four tab fragments. It uses add rather than replace
	 * because main_fl is still empty, while later tab switches replace. It must run before any
	 * click or onNewIntent, since both use fm and these fields.
	 */
	private void into() {
		main_enregister_ll = (LinearLayout) findViewById(R.id.main_enregister_ll);
		MainInterfaceFragment = new MainInterfaceFragment();
		ExchangeFragment = new ExchangeFragment();
		giveFragment = new GiveFragment();
		MineFragment = new MineFragment();
		main_btn_mian = (ImageView) findViewById(R.id.main_btn_mian);
		main_btn_exchange = (ImageView) findViewById(R.id.main_btn_exchange);
		main_btn_give = (ImageView) findViewById(R.id.main_btn_give);
		main_btn_mine = (ImageView) findViewById(R.id.main_btn_mine);
		main_ll_mian = (LinearLayout) findViewById(R.id.main_ll_mian);
		main_ll_exchange = (LinearLayout) findViewById(R.id.main_ll_exchange);
		main_ll_give = (LinearLayout) findViewById(R.id.main_ll_give);
		main_ll_mine = (LinearLayout) findViewById(R.id.main_ll_mine);
		main_search_btn = (LinearLayout) findViewById(R.id.main_search_btn);
		main_enregister_btn = (ImageView) findViewById(R.id.main_enregister_btn);
		main_title_tv = (TextView) findViewById(R.id.main_title_tv);
		main_title_tv.setText("大便宜");
		main_tv_mian = (TextView) findViewById(R.id.main_tv_mian);
		main_tv_give = (TextView) findViewById(R.id.main_tv_give);
		main_tv_mine = (TextView) findViewById(R.id.main_tv_mine);
		main_tv_exchange = (TextView) findViewById(R.id.main_tv_exchange);
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.main_fl, MainInterfaceFragment).commit();
		main_ll_mian.setOnClickListener(this);
		main_ll_exchange.setOnClickListener(this);
		main_ll_give.setOnClickListener(this);
		main_ll_mine.setOnClickListener(this);
		main_search_btn.setOnClickListener(this);
		// All six views share this activity's onClick, which dispatches on the view id.
		main_enregister_ll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Login state is reread from "config" on every click, with 0 and "" for absent keys, so
		// LoginAty's fields match what saveLogin last stored before any branch below reads
		// USER_ID.
		SharedPreferences sharedPre = getSharedPreferences("config",MODE_PRIVATE);
		LoginAty.USER_ID = sharedPre.getInt("USER_ID", 0);
		LoginAty.Cookie = sharedPre.getString("cookie", "");
		LoginAty.Cookiename = sharedPre.getString("cookiename", "");
		LoginAty.USER_NAME = sharedPre.getString("name", "");
		// Only the tab branches commit this transaction.
		FragmentTransaction ft = fm.beginTransaction();
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.main_enregister_ll:
			switch (main_enregister_btn_type) {
			case 0:
				// A non-zero stored user id counts as signed in; with id 42 the sign page URL ends
				// in "/car/android/toSign.action?user_id=42".
				if (LoginAty.USER_ID != 0) {
					intent = new Intent();
					intent.putExtra(
							"url",
							getText(R.string.uri_prefix)
									+ "/car/android/toSign.action?user_id="
									+ LoginAty.USER_ID);
					intent.setClass(MainAty.this, EnregisterAty.class);
					startActivity(intent);
				} else {
					intent = new Intent();
					intent.setClass(MainAty.this, LoginAty.class);
					startActivity(intent);
				}
				break;
			case 1:
				intent = new Intent();
				intent.setClass(MainAty.this, SettingAty.class);
				startActivity(intent);
				break;
			default:
				break;
			}
			break;
		case R.id.main_search_btn:
			intent = new Intent();
			intent.setClass(MainAty.this, SearchAty.class);
			startActivity(intent);
			break;
		case R.id.main_ll_mian:
			// A new instance on each visit; the header and bottom bar get the same state that
			// onNewIntent sets.
			Fragment MainInterfaceFragment = new MainInterfaceFragment();
			main_search_btn.setVisibility(View.VISIBLE);
			main_enregister_btn.setVisibility(View.VISIBLE);
			main_enregister_btn_type = 0;
			main_enregister_btn.setBackgroundResource(R.drawable.enregister);
			main_title_tv.setText("大便宜");
			main_tv_mian.setTextColor(0xFFFDB900);
			main_tv_give.setTextColor(0xFF979797);
			main_tv_mine.setTextColor(0xFF979797);
			main_tv_exchange.setTextColor(0xFF979797);
			main_btn_mian
					.setBackgroundResource(R.drawable.below_navigation_mian_down);
			main_btn_exchange
					.setBackgroundResource(R.drawable.below_navigation_exchange);
			main_btn_give.setBackgroundResource(R.drawable.below_navigation_give);
			main_btn_mine.setBackgroundResource(R.drawable.below_navigation_mine);
			ft.replace(R.id.main_fl, MainInterfaceFragment);
			ft.commit();
			break;
		case R.id.main_ll_exchange:
			// Exchange hides both top buttons and leaves main_enregister_btn_type as it was.
			main_search_btn.setVisibility(View.INVISIBLE);
			main_enregister_btn.setVisibility(View.INVISIBLE);
			main_title_tv.setText("兑换");
			main_tv_mian.setTextColor(0xFF979797);
			main_tv_give.setTextColor(0xFF979797);
			main_tv_mine.setTextColor(0xFF979797);
			main_tv_exchange.setTextColor(0xFFFDB900);
			main_tv_exchange.setText("兑换");
			main_btn_mian.setBackgroundResource(R.drawable.below_navigation_mian);
			main_btn_exchange
					.setBackgroundResource(R.drawable.below_navigation_exchange_down);
			main_btn_give.setBackgroundResource(R.drawable.below_navigation_give);
			main_btn_mine.setBackgroundResource(R.drawable.below_navigation_mine);
			ft.replace(R.id.main_fl, ExchangeFragment);
			ft.commit();
			break;

		case R.id.main_ll_give:
			System.out.println(LOGIN+LoginAty.Cookiename+LoginAty.USER_ID);
			// Without login, the tab, title and colours stay unchanged and LoginAty opens instead.
			if (LOGIN) {
				main_search_btn.setVisibility(View.INVISIBLE);
				main_enregister_btn.setVisibility(View.INVISIBLE);
				main_title_tv.setText("免费送");
				main_tv_mian.setTextColor(0xFF979797);
				main_tv_give.setTextColor(0xFFFDB900);
				main_tv_mine.setTextColor(0xFF979797);
				main_tv_exchange.setTextColor(0xFF979797);
				main_btn_mian.setBackgroundResource(R.drawable.below_navigation_mian);
				main_btn_exchange
						.setBackgroundResource(R.drawable.below_navigation_exchange);
				main_btn_give
						.setBackgroundResource(R.drawable.below_navigation_give_down);
				main_btn_mine.setBackgroundResource(R.drawable.below_navigation_mine);
				// From here on, onKeyDown gives back presses to the give page's web view first.
				TOGIVE = true;
				ft.replace(R.id.main_fl, giveFragment);
				ft.commit();
			} else {
				intent = new Intent();
				intent.setClass(MainAty.this, LoginAty.class);
				startActivity(intent);
			}

			break;
		case R.id.main_ll_mine:
			main_search_btn.setVisibility(View.INVISIBLE);
			main_enregister_btn.setVisibility(View.VISIBLE);
			// Turns the top-right button into settings: type 1 makes the next tap open SettingAty.
			main_enregister_btn_type = 1;
			main_enregister_btn.setBackgroundResource(R.drawable.settings);
			main_title_tv.setText("我");
			main_tv_mian.setTextColor(0xFF979797);
			main_tv_give.setTextColor(0xFF979797);
			main_tv_mine.setTextColor(0xFFFDB900);
			main_tv_exchange.setTextColor(0xFF979797);
			main_btn_mian.setBackgroundResource(R.drawable.below_navigation_mian);
			main_btn_exchange
					.setBackgroundResource(R.drawable.below_navigation_exchange);
			main_btn_give.setBackgroundResource(R.drawable.below_navigation_give);
			main_btn_mine
					.setBackgroundResource(R.drawable.below_navigation_mine_down);
			ft.replace(R.id.main_fl, MineFragment);
			ft.commit();
			break;
		}
	}

	/**
	 * Time in ms of the last back press that showed the exit toast; starting at 0 makes the first
	 * press only show the toast.
	 */
	long exitTime = 0;

	/**
	 * Exiting needs two back presses within 2000 ms: a press at 10000 ms with exitTime 0 leaves a
	 * gap over 2000, so it shows the toast and stores 10000; a second press at 11500 leaves 1500,
	 * so the activity finishes and the process ends.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!TOGIVE){
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((System.currentTimeMillis() - exitTime) > 2000) {
						Toast.makeText(getApplicationContext(), "再按一次退出程序",
								Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						System.exit(0);
					}
					return true;
				}
		}else{
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if (TOGIVE) {
					// When the give tab's web view exists and has history, back only moves the
					// page back; with no history it falls back to the two-press exit, and a null
					// view leaves the event to the default handling.
					if(GiveFragment.give_wv!=null){
						if (GiveFragment.give_wv.canGoBack()) {
							GiveFragment.give_wv.goBack();
							return true;
						}else{
							if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
								if ((System.currentTimeMillis() - exitTime) > 2000) {
									Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
									exitTime = System.currentTimeMillis();
								} else {
									finish();
									System.exit(0);
								}
								return true;
							}
						}
					}
				}else {
					if ((System.currentTimeMillis() - exitTime) > 2000) {
						Toast.makeText(getApplicationContext(), "再按一次退出程序",
								Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						System.exit(0);
					}
					return true;
				}
			}
		}
		// Other keys, key-up events and a back press while give_wv is null reach the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
