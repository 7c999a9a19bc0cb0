/*
 * Shows the user's gold counters and six menu entries, each opening a server page in MineOtherAty.
 * On start, if LoginAty.USER_ID is non-zero, getGolds posts to the server. Its response callback
 * stores four values in fields and signals the gold handler, which writes them into the views.
 * onClick reads the same status field to decide whether the business entry opens, and sends a tap
 * from a logged-out user (USER_ID 0) to LoginAty instead.
 */
package com.dd.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.MineOtherAty;
import com.dd.MarketAty.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener{

	LinearLayout mine_btn_Businesses;
	LinearLayout mine_btn_coffers;
	LinearLayout mine_btn_preference;
	LinearLayout mine_btn_fortune;
	LinearLayout mine_btn_record;
	LinearLayout mine_btn_management;
	TextView mine_gold_sub;
	TextView mine_income_sub;
	TextView mine_yesterday_sub;
	/**
	 * The three counters hold the server's values as text and show "0" until a reply arrives.
	 */
	String mylogin="0";
	String usable="0";
	String yest="0";
	/**
	 * Set from the last reply; it stays 0 until one arrives, so until then the business entry is
	 * refused.
	 */
	int status;
	@Override
	public void onStart() {
		super.onStart();
		if(LoginAty.USER_ID!=0){
			getGolds();
		}
	}
	
	private void getGolds() {
		AsyncHttpClient client=new AsyncHttpClient();
		// A PersistentCookieStore is attached so the request carries cookies kept in the app's
		// shared preferences.
		PersistentCookieStore myCookieStore =new PersistentCookieStore(getActivity());
		client.setCookieStore(myCookieStore);
		// user_id travels in the query string although the method is POST.
		client.post(getText(R.string.uri_prefix) + "/car/weiand/me.action?user_id="+LoginAty.USER_ID,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A missing key throws JSONException, which is caught; the fields read so far
					// keep their new values and no message is sent.
					mylogin=response.getString("mylogin");
					yest=response.getString("yest");
					usable=response.getString("usable");
					status=Integer.valueOf(response.getString("status"));
					// The message hands the view update to the gold handler instead of touching
					// views in this callback.
					gold.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			};
		});
		
		// post returns before the reply, so this loop lists the cookies already in the store, not
		// those the reply sets.
		CookieStore mCookieStore=(CookieStore) client.getHttpContext().getAttribute(ClientContext.COOKIE_STORE);  
		System.out.println(mCookieStore);
		for(int i =0;i<mCookieStore.getCookies().size();i++){
			Log.e("cookie",mCookieStore.getCookies().get(i).getName());
		}		
		
	}

	/**
	 * Built without a looper argument, so it runs on the thread that created the fragment; the
	 * text views are null before onCreateView runs.
	 */
	Handler gold=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(mine_gold_sub!=null&&mine_income_sub!=null&&mine_yesterday_sub!=null){
				mine_gold_sub.setText("金币总数:"+mylogin);
				mine_income_sub.setText("可用金币数:"+usable);
				mine_yesterday_sub.setText("昨日收入:"+yest);
			}
			if(status==1){
				// Opaque white for status 1 and opaque dark grey for the rest, so the status shows.
				mine_btn_Businesses.setBackgroundColor(0xFFFFFFFF);
			}else{
				mine_btn_Businesses.setBackgroundColor(0xFF2D2D2D);
			}
		};
	};

	public MineFragment() {
		// Required empty public constructor
	}

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_mine, container, false);
		into();
		return view;
	}
	
	private void into() {
		mine_btn_Businesses=(LinearLayout) view.findViewById(R.id.mine_ll_Businesses);
		mine_btn_coffers=(LinearLayout) view.findViewById(R.id.mine_ll_coffers);
		mine_btn_preference=(LinearLayout) view.findViewById(R.id.mine_ll_preference);
		mine_btn_fortune=(LinearLayout) view.findViewById(R.id.mine_ll_fortune);
		mine_btn_record=(LinearLayout) view.findViewById(R.id.mine_ll_record);
		mine_btn_management=(LinearLayout) view.findViewById(R.id.mine_ll_management);
		
		mine_gold_sub=(TextView) view.findViewById(R.id.mine_gold_sub);
		mine_income_sub=(TextView) view.findViewById(R.id.mine_income_sub);
		mine_yesterday_sub=(TextView) view.findViewById(R.id.mine_yesterday_sub);
		
		// All six entries share onClick, which tells them apart by view id.
		mine_btn_Businesses.setOnClickListener(this);
		mine_btn_coffers.setOnClickListener(this);
		mine_btn_preference.setOnClickListener(this);
		mine_btn_fortune.setOnClickListener(this);
		mine_btn_record.setOnClickListener(this);
		mine_btn_management.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A single Intent serves whichever branch is taken, either carrying extras to MineOtherAty
		// or bare to LoginAty.
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.mine_ll_Businesses:
			// A non-zero USER_ID marks a logged-in user; the business entry also needs status 1
			// from the last reply, otherwise a toast is shown.
			if(LoginAty.USER_ID!=0){
				if(status==1){
					// The title and page address reach MineOtherAty only through the extras keyed
					// "titlt" and "url".
					intent.putExtra("titlt", "商家");
					intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toBusi.action?user_id="+LoginAty.USER_ID);
					intent.setClass(getActivity(), MineOtherAty.class);
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), "您没有权限，请联系客服", Toast.LENGTH_SHORT).show();
				}
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			
			break;
		case R.id.mine_ll_coffers:
			if(LoginAty.USER_ID!=0){
				intent.putExtra("titlt", "我的金库");
				intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/list.action?user_id="+LoginAty.USER_ID);
				intent.setClass(getActivity(), MineOtherAty.class);
				startActivity(intent);
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_ll_preference:
			if(LoginAty.USER_ID!=0){
				intent.putExtra("titlt", "我的偏爱");
				// Unlike the other entries, this address carries no user_id.
				intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/myLove.action");
				intent.setClass(getActivity(), MineOtherAty.class);
				startActivity(intent);
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_ll_fortune:
			if(LoginAty.USER_ID!=0){
				intent.putExtra("titlt", "抽奖记录");
				intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/myPrize.action?user_id="+LoginAty.USER_ID);
				intent.setClass(getActivity(), MineOtherAty.class);
				startActivity(intent);
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_ll_record:
			if(LoginAty.USER_ID!=0){
				intent.putExtra("titlt", "兑换记录");
				intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/record.action?user_id="+LoginAty.USER_ID);
				intent.setClass(getActivity(), MineOtherAty.class);
				startActivity(intent);
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_ll_management:
			if(LoginAty.USER_ID!=0){
				intent.putExtra("titlt", "账号管理");
				intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/account.action?user_id="+LoginAty.USER_ID);
				intent.setClass(getActivity(), MineOtherAty.class);
				startActivity(intent);
			}else{
				intent.setClass(getActivity(), LoginAty.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

}
