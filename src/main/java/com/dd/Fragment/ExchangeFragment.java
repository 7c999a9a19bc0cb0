/*
 * Shows the user's usable coin count and a pull-to-refresh list of wares in two tabs, free
 * exchange (type 0) and cash exchange (type 1). Each onStart shows a loading dialog and requests
 * the balance and the current tab's list. A list response is parsed into maps in the shared field
 * list, and the prefix list.subList(start, end) is posted to handlerfree, which builds a new
 * ExchangeListAdp for the list view. Paging state lives in start, end and sub: header refresh
 * resets end to 10, and footer refresh doubles end up to sub, the total count. Responses for a tab
 * that is no longer selected are dropped.
 */
package com.dd.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.DefinedView.LoadingDialog;
import com.dd.DefinedView.MyListView;
import com.dd.DefinedView.PullToRefreshView;
import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.R;
import com.dd.Marketadp.ExchangeListAdp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onStart() {
		super.onStart();
		// Both base URLs end in user_id=, so LoginAty.USER_ID is appended at each request.
		cashuri = getText(R.string.uri_prefix)+"/car/weiand/moneyShop.action?user_id=";
		freeuri = getText(R.string.uri_prefix)+"/car/weiand/freeGift.action?user_id=";
		// A new dialog on every start; whichever response arrives first dismisses it, failures
		// included.
		loadingDialog = new LoadingDialog(getActivity(),
				R.style.loading_dialog, R.layout.dialog_wait);
		loadingDialog.show();
		getGolds();
		if (type == 0) {
			freedate(freeuri+LoginAty.USER_ID);
		} else {
			cashdate(cashuri+LoginAty.USER_ID);
		}

	}

	View view;
	/**
	 * Selects which URL is requested, which responses are accepted, and is passed to the adapter
	 * as msg.what.
	 */
	int type = 0;
	int isok;
	@SuppressWarnings("rawtypes")
	List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * start stays 0 and end is the exclusive end of the shown prefix, so each post carries every
	 * row shown so far.
	 */
	int start = 0;
	int end = 10;
	LoadingDialog loadingDialog;
	PullToRefreshView pullToRefreshView;
	MyListView exchange_lv_wares;
	String cashuri, freeuri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// view must be set before into(), which looks up all widgets from it.
		view = inflater.inflate(R.layout.fragment_exchange, container, false);
		super.onCreate(savedInstanceState);
		into();
		return view;
	}
	
	String gold="0";
	TextView exchange_tv_gold;

	/**
	 * Posts to me.action and shows the usable field as the coin count; on failure it shows 0 and a
	 * network toast. The TextView is looked up inside the callbacks, which relies on view already
	 * being inflated.
	 */
	private void getGolds() {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				getActivity());
		asyncHttpClient.setCookieStore(myCookieStore);
		asyncHttpClient.post(
				getText(R.string.uri_prefix)+"/car/weiand/me.action?user_id="
						+ LoginAty.USER_ID, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							exchange_tv_gold=(TextView) view.findViewById(R.id.exchange_tv_gold);
							gold=response.getString("usable");
							exchange_tv_gold.setText("您当前金币量为："+gold);
							// Reads the cookie store from the client's HTTP context; the loop only
							// logs cookie names.
							CookieStore cookies = (CookieStore) asyncHttpClient
									.getHttpContext().getAttribute(
											ClientContext.COOKIE_STORE);// 取出cookie
							System.out.println(cookies.getCookies().size());// 打印存活的cookie数量
							for (int i = 0; i < cookies.getCookies().size(); i++) {
								Log.e("cookie",
										cookies.getCookies().get(i).getName());
							}
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						exchange_tv_gold=(TextView) view.findViewById(R.id.exchange_tv_gold);
						exchange_tv_gold.setText("您当前金币量为：0");
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "网络不畅", Toast.LENGTH_SHORT)
									.show();
						}
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					}
				});
	}
	
	
	/**
	 * Wires the two tab buttons to onClick and the header and footer refresh listeners.
	 */
	private void into() {
		pullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.exchange_pull_refresh_view);
		exchange_lv_wares = (MyListView) view
				.findViewById(R.id.exchange_lv_wares);
		exchange_iv_free = (ImageView) view.findViewById(R.id.exchange_iv_free);
		exchange_iv_cash = (ImageView) view.findViewById(R.id.exchange_iv_cash);
		exchange_btn_free = (Button) view.findViewById(R.id.exchange_btn_free);
		exchange_btn_cash = (Button) view.findViewById(R.id.exchange_btn_cash);
		exchange_btn_cash.setOnClickListener(this);
		exchange_btn_free.setOnClickListener(this);
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Runs 1000 ms later. It resets paging to the first 10 rows and refetches
						// the current tab, then ends the refresh animation at once, before the
						// async response arrives.
						pullToRefreshView.postDelayed(new Runnable() {

							@Override
							public void run() {
								start = 0;
								end = 10;
								if (type == 0) {
									freedate(freeuri+LoginAty.USER_ID);
								} else {
									cashdate(cashuri+LoginAty.USER_ID);
								}
								pullToRefreshView.onHeaderRefreshComplete();
							}
						}, 1000);
					}
				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						pullToRefreshView.postDelayed(new Runnable() {

							@Override
							public void run() {
								// sub is the total item count, so end equal to sub means
								// everything is shown. Otherwise end doubles and is capped at sub.
								// With 25 items, end goes 10, 20, 25, and the next pull shows the
								// toast. With 0 items, end and sub are both 0, so the toast
								// appears at once.
								if (end == sub) {
									Toast.makeText(getActivity(),
											"再怎么加载也木有了",
											Toast.LENGTH_SHORT).show();
								} else {
									end += end;
									if (sub < end) {
										end = sub;
									}
									Message message = new Message();
									// The whole prefix 0..end is copied and posted, so the adapter
									// is rebuilt with all rows shown, not only the new page.
									message.obj = new ArrayList(list.subList(
											start, end));
									message.what = type;
									handlerfree.sendMessage(message);
								}
								pullToRefreshView.onFooterRefreshComplete();
							}
						}, 1000);
					}
				});
	}

	ImageView exchange_iv_free, exchange_iv_cash;
	Button exchange_btn_free, exchange_btn_cash;

	@Override
	public void onClick(View v) {
		// Highlights the chosen tab and resets the other. It sets type before requesting, so the
		// response filter in the callbacks accepts the new tab's reply.
		switch (v.getId()) {
		case R.id.exchange_btn_free:
			exchange_iv_free.setVisibility(View.VISIBLE);
			exchange_btn_free.setTextColor(0xFFFDB900);
			exchange_iv_cash.setVisibility(View.INVISIBLE);
			exchange_btn_cash.setTextColor(0xFF000000);
			type = 0;
			freedate(freeuri+LoginAty.USER_ID);
			break;
		case R.id.exchange_btn_cash:
			exchange_iv_cash.setVisibility(View.VISIBLE);
			exchange_btn_cash.setTextColor(0xFFFDB900);
			exchange_iv_free.setVisibility(View.INVISIBLE);
			exchange_btn_free.setTextColor(0xFF000000);
			type = 1;
			cashdate(cashuri+LoginAty.USER_ID);
			break;
		default:
			break;
		}
	}

	
	
	@SuppressWarnings("rawtypes")	
	Handler handlerfree = new Handler() {
		public void handleMessage(Message msg) {
			List<HashMap<String, Object>> list = (List) msg.obj;
			ExchangeListAdp adp = new ExchangeListAdp(list, getActivity(),
					msg.what);
			exchange_lv_wares.setAdapter(adp);
		}
	};

	/**
	 * 免费换券数据加载
	 * 
	 * @param uri
	 */
	public void freedate(String uri) {
		Log.e("url", uri);
		// The free tab's request and parsing are done entirely by havedata.
		havedata(uri);
	}

	/**
	 * 有效数据源
	 */
	public void havedata(String uri) {
		Log.e("url", uri);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		PersistentCookieStore cookieStore = new PersistentCookieStore(
				getActivity());

		asyncHttpClient.setCookieStore(cookieStore);
		asyncHttpClient.post(uri, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络不畅", Toast.LENGTH_SHORT).show();
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
						
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				System.out.println(response);
				// 已切换到现金页时，迟到的回复不改动共用的列表
				if (type != 0) {
					return;
				}
				try {
					// list is replaced before parsing, so if a field is missing midway the items
					// parsed so far stay in list. The catch then fixes paging at that count
					// without posting them.
					list = new ArrayList<HashMap<String, Object>>();
					JSONArray array = response.getJSONArray("wares");
					if (array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							// Keys must match what ExchangeListAdp reads. Free items carry prompt
							// and take price from wares_coins, while cash items carry cash and
							// take price from wares_xj.
							hashMap.put("prompt",
									jsonObject.getString("wares_exchange"));
							hashMap.put("price",
									jsonObject.getString("wares_coins"));
							hashMap.put("original",
									jsonObject.getString("wares_high"));
							hashMap.put(
									"imageID",
									getText(R.string.uri_prefix)+"/car/ueditor/jsp/upload/image/"
											+ jsonObject.getString("wares_pic"));
							hashMap.put("name",
									jsonObject.getString("wares_name"));
							hashMap.put("id", jsonObject.getString("id"));
							hashMap.put("exchange",
									jsonObject.getBoolean("bool"));
							Log.e("bool",jsonObject.getBoolean("bool")+""+LoginAty.USER_ID);
							hashMap.put("msg",
									jsonObject.getString("wares_describe"));
							list.add(hashMap);
						}
					}
					// First page is 10 rows, capped by the total: 4 wares gives end 4 and sub 4,
					// so the next footer pull shows the toast.
					end = 10;
					sub = list.size();
					Message message = new Message();
					if (sub < end) {
						end = sub;
					}
					// The response is shown only if the free tab is still selected; a late reply
					// after switching to cash has already returned above.
					if (type == 0) {
						message.obj = new ArrayList(list.subList(start, end));
						message.what = type;
						handlerfree.sendMessage(message);
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 回复不全：不再分页，关闭等待框
					sub = end = list.size();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * 现金换劵数据加载
	 * 
	 * @param uri
	 */
	public void cashdate(String uri) {
		// Same flow as havedata, but it builds cash-tab maps and accepts the reply only while type
		// is 1.
		Log.e("url", uri);
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		PersistentCookieStore cookieStore = new PersistentCookieStore(
				getActivity());
		asyncHttpClient.setCookieStore(cookieStore);
		asyncHttpClient.post(uri, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "网络不畅", Toast.LENGTH_SHORT).show();
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 已切换到免费页时，迟到的回复不改动共用的列表
				if (type != 1) {
					return;
				}
				try {
					System.out.println(response);
					// Replaced before parsing, so a JSONException midway leaves a partial list
					// whose size the catch uses to stop paging.
					list = new ArrayList<HashMap<String, Object>>();
					JSONArray array = response.getJSONArray("wares");
					if (array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							// The cash price comes from wares_xj and the cash amount from
							// wares_money; free items have no cash key.
							hashMap.put("price",
									jsonObject.getString("wares_xj"));
							hashMap.put("original",
									jsonObject.getString("wares_high"));
							hashMap.put("cash",
									jsonObject.getString("wares_money"));
							hashMap.put("id", jsonObject.getString("id"));
							hashMap.put(
									"imageID",
									getText(R.string.uri_prefix)+"/car/ueditor/jsp/upload/image/"
											+ jsonObject.getString("wares_pic"));
							hashMap.put("name",
									jsonObject.getString("wares_name"));
							hashMap.put("exchange",
									jsonObject.getBoolean("bool"));
							Log.e("bool",jsonObject.getBoolean("bool")+""+LoginAty.USER_ID);
							hashMap.put("msg",
									jsonObject.getString("wares_describe"));
							list.add(hashMap);
						}
					}
					// As on the free tab, the first page is at most 10 rows and sub records the
					// total for footer paging.
					end = 10;
					sub = list.size();
					Message message = new Message();
					if (sub < end) {
						end = sub;
					}
					// As with the free tab, a cash response that arrives after switching to free
					// has already returned above.
					if (type == 1) {
						message.obj = new ArrayList(list.subList(start, end));
						message.what = type;
						handlerfree.sendMessage(message);
					}
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 回复不全：不再分页，关闭等待框
					sub = end = list.size();
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Total item count of the last parsed response, and the upper bound for footer paging.
	 */
	int sub;

}
