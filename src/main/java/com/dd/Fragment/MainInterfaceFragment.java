/*
 * Builds a home screen with three parts: an auto-scrolling image carousel from a server list of
 * ads, six category buttons that open BusinessesAty with a page url, and a grid of nearby products
 * fetched for the device location. onCreate shows a loading dialog, starts Baidu location on a
 * background thread and posts for the carousel list. Each downloaded carousel image goes to
 * handlerdate, which, once all have arrived, builds the pager, its dots and the 5-second scroll
 * thread. Location fixes update the static coordinates and call getGridView, whose first page
 * reaches the grid through Refresh. Pull-down reloads the grid, and pull-up widens the shown slice
 * through Loading; both share list, start, end, sub and isload with the network and location
 * callbacks.
 */
package com.dd.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dd.DefinedView.LoadingDialog;
import com.dd.DefinedView.MyGridView;
import com.dd.DefinedView.PullToRefreshView;
import com.dd.DefinedView.ScrollViewExtend;
import com.dd.MarketAty.BusinessesAty;
import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.R;
import com.dd.Marketadp.GridViewAdp;
import com.dd.Marketadp.ViewpagerAdp;
import com.dd.Tools.OnLoadImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 */
public class MainInterfaceFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	MyGridView maininterface_gv;
	LoadingDialog loadingDialog;
	Button interface_hot;
	Button interface_nearby;
	Button interface_car;
	Button interface_house;
	Button interface_eat;
	Button interface_libertinism;
	ScrollViewExtend main_sl;
	LinearLayout main_sl_ll;
	ViewPager maininterface_vp;
	ImageView image;
	List<ImageView> listimage;
	ImageView[] dots;
	LocationClient locationClient;
	/**
	 * District name of the last accepted fix; being static, it and the coordinates below are
	 * shared by every instance and outlive this one.
	 */
	public static String address=null;
	/**
	 * A value of 0 in both coordinates is read in onClick as no fix received yet.
	 */
	public static double Latitude = 0;
	public static double Longitude = 0;
	View view;
	AtomicInteger what = new AtomicInteger(0);
	/**
	 * Counts carousel images delivered to handlerdate; the pager is built when it reaches
	 * img.size().
	 */
	int i;
	/**
	 * length is the carousel page count, used with % to map a pager position to an image and dot.
	 */
	int type = 0,length,isok;
	List<HashMap<String,Object>> list;
	/**
	 * start stays 0, end is the exclusive end of the slice of list shown in the grid, and sub is
	 * the total number of items; for example, with 25 items, end goes 9, 18, 25.
	 */
	int start = 0;
	int end = 9;
	int sub = 0;
	boolean isload = false;
	PullToRefreshView pullToRefreshView;
	/**
	 * One slot per carousel image, filled by index as downloads finish in any order.
	 */
	List<HashMap<String,Drawable>> tesk = new ArrayList<HashMap<String,Drawable>>();
	/**
	 * For each carousel entry, the full image url under "img" and the ad id under "id".
	 */
	List<HashMap<String,String>> img;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dismissed once the carousel downloads are started, on carousel failure, or when a
		// non-empty grid loads.
		loadingDialog = new LoadingDialog(getActivity(), R.style.loading_dialog, R.layout.dialog_wait);
		loadingDialog.show();
		
		locationClient = new LocationClient(getActivity().getApplicationContext()); //百度定位客户端
		//在子线程中启动百度定位
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				toLocation();
			}
		}).start();
		
		//获取轮播图图片地址
		AsyncHttpClient client = new AsyncHttpClient();
		PersistentCookieStore cookieStore = new PersistentCookieStore(getActivity());  
        client.setCookieStore(cookieStore);
		client.post(getText(R.string.uri_prefix) + "/car/weiand/roolShow.action", new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					System.out.println(result);
					JSONArray arr = jsonObject.getJSONArray("roolshow");
					
					// Builds each image url from the prefix, the upload path and ad_name; the ad
					// id is kept as text for the detail link.
					img = new ArrayList<HashMap<String,String>>(); 
					for (int i = 0; i < arr.length(); i++) {
						HashMap<String,String> map = new HashMap<String, String>();
						map.put("img", getText(R.string.uri_prefix) + "/car/ueditor/jsp/upload/image/"+arr.getJSONObject(i).get("ad_name"));
						map.put("id", arr.getJSONObject(i).get("ad_id").toString());
						img.add(map);
					}
					
					// Pre-fills nulls because List.set in handlerdate needs the index to exist
					// already; without them, an out-of-order result would throw.
					for (int i = 0; i < img.size(); i++) {
						tesk.add(null);
					}
					for(int i = 0;i < img.size();i++){
						final int index = i;
						OnLoadImage.onLoadImage(img.get(i).get("img"), new OnLoadImage.OnLoadImageListener() {
							
							@Override
							public void OnLoadImage(Bitmap bitmap, String url) {
								Message msg = new Message();
								HashMap<String,Drawable> map = new HashMap<String,Drawable>();
								Drawable drawable = new BitmapDrawable(bitmap);
								map.put("imgId", drawable);
								// The loop's index is kept, because the callback gets no position
								// and entries may share a url.
								msg.what = index;
								msg.obj = map;
								// handlerdate was created on the thread that built the fragment,
								// so the tesk update runs there, whichever thread this listener
								// runs on.
								handlerdate.sendMessage(msg);
							}
						});
					}
					// Dismissed as soon as the downloads are started, not when they finish.
					if(loadingDialog != null)
						loadingDialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				// The fragment may be detached by the time the response arrives, so the toast
				// needs an activity check.
				if(getActivity() != null)
					Toast.makeText(getActivity(), "网络不畅",Toast.LENGTH_SHORT).show();
				
				if(loadingDialog != null)
					loadingDialog.dismiss();
			}
		});
	}
	//下载完成轮播图图片
	Handler handlerdate = new Handler(){
		public void handleMessage(Message msg) {
			tesk.set(msg.what, (HashMap<String,Drawable>)msg.obj);
			i++;
			// When img is empty, no message ever arrives, so no carousel, dots or scroll thread
			// are created.
			if(i == img.size()){
				listimage = inte(tesk);
				if(listimage.size() != 0){
				// Starts far from zero, at a multiple of the page count: with 4 images, 1073741823
				// % 4 = 3, so index = 1073741820 and index % 4 = 0, the first image.
				int number = Integer.MAX_VALUE/2;
				int mode = number%listimage.size();
				int index = number-mode;
				intdots();
				length = listimage.size();
				ViewpagerAdp pageimage = new ViewpagerAdp(listimage);
				pageimage.setOnCompleteListener(new ViewpagerAdp.OnCompleteListener() {
					
					@Override
					public void OnComplete(View currentPageView,int currentPageInt) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), BusinessesAty.class);//跳入商户详情
						// The pager position is reduced to an img entry, e.g. position 1073741822
						// with 4 images gives entry 2.
						intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toRool.action?ad_id="+img.get(currentPageInt%length).get("id")+"&user_id=" + LoginAty.USER_ID);
						Log.e("ad_id", img.get(currentPageInt%length).get("id")+"---"+currentPageInt);
						intent.putExtra("title", "产品详情");
		        		startActivity(intent);
					}
				});
				// The adapter is set first: ViewPager ignores setCurrentItem while it has no adapter.
				maininterface_vp.setAdapter(pageimage);
				maininterface_vp.setCurrentItem(index, false);
				// Starts a thread that advances the pager every 5 seconds until onDestroy
				// interrupts it.
				carousel = new Thread(r);
				carousel.start();
				}
			}
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_maininterface, container, false);
		pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		// inte later appends to this list and returns it.
		listimage = new ArrayList<ImageView>();
        into();
        
        //滑动时
        maininterface_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

        	@Override
        	public void onPageSelected(int i){
        		// Maps the virtual page number to the dot index the same way the click handler
        		// maps it to an ad.
        		setCurrentDot(i%length);//回调方法中设置选中的点的位置
        		Log.e("size", (i%length)+"---"+i);
        	}

        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        	}

        	@Override
        	public void onPageScrollStateChanged(int state){
        	}
        });
		return view;
	}
	
	//获取附近产品
	private void getGridView() {
		AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
    	// Reads the static coordinates last written by the location listener.
    	params.put("userlati", Latitude);
    	params.put("userlong", Longitude);
    	PersistentCookieStore cookieStore = new PersistentCookieStore(getActivity());  
        client.setCookieStore(cookieStore);
        client.post(getText(R.string.uri_prefix) + "/car/weiand/near.action?",params,new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode,
					org.apache.http.Header[] headers,
					org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				list = new ArrayList<HashMap<String,Object>>();
				try {
					JSONArray array =response.getJSONArray("wares");
					System.out.println(""+array);
					for(int i = 0;i < array.length();i++){
						JSONObject job =  array.getJSONObject(i);
						// Items without a picture are skipped, so list can be shorter than the
						// server array.
						if(!job.isNull("wares_pic")){
							HashMap<String,Object> map = new HashMap<String,Object>();
							map.put("current", job.getString("wares_coins"));
							map.put("id", job.getString("id"));
							map.put("original", job.getString("wares_high"));
							map.put("imageID", getText(R.string.uri_prefix) + "/car/ueditor/jsp/upload/image/"+job.getString("wares_pic"));
							map.put("item", job.getString("wares_name"));
							list.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Resets to a first page of 9 items, clamped to the total: 5 items give end = 5,
				// and 20 items give end = 9.
				end = 9;
				sub = list.size();//控制上拉次数
				System.out.println(sub);
				if(sub < end)
					end = sub;
				// isload is also set on an empty result, so later fixes in the same district don't
				// reload.
				if(sub == 0){
					if(getActivity() != null && !isload){
						isload = true;
						Toast.makeText(MainInterfaceFragment.this.getActivity(), "您所在的区域暂无推荐", Toast.LENGTH_LONG).show();
					}
				}else{
					loadingDialog.dismiss();
					
					Message msg = new Message();//赋予一个空消息，为回传一个值做铺垫
					// A copy is sent because subList is only a view of list, which a pull-down
					// reassigns.
					msg.obj = new ArrayList<HashMap<String,Object>>(list.subList(start, end));//复制第一页数据（start到end）到新list
					Refresh.sendMessage(msg);
				}
			};
		});
	}
	private void into() {
		main_sl = (ScrollViewExtend) view.findViewById(R.id.main_sl);
		main_sl_ll = (LinearLayout) view.findViewById(R.id.main_sl_ll);
		maininterface_vp = (ViewPager) view.findViewById(R.id.maininterface_vp);
		maininterface_gv = (MyGridView) view.findViewById(R.id.maininterface_gv);
//		按住时的背景
		maininterface_gv.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
		//获取屏幕尺寸
        DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
        int Width =  mDisplayMetrics.widthPixels;
		// Square button side: with a width of 1080, 1080 / 1.7 ≈ 635.3, and (1080 - 635.3) / 3
		// truncates to 148.
		int width = (int) ((Width - mDisplayMetrics.widthPixels/1.7f)/3);
		int height = width;
		
		interface_hot = (Button) view.findViewById(R.id.interface_hot);
		interface_nearby =(Button) view.findViewById(R.id.interface_nearby);
		interface_car =(Button) view.findViewById(R.id.interface_car);
		interface_house =(Button) view.findViewById(R.id.interface_house);
		interface_eat =(Button) view.findViewById(R.id.interface_eat);
		interface_libertinism =(Button) view.findViewById(R.id.interface_libertinism);
		 
		// This one LayoutParams object is given to all six buttons, so they share the size.
		ViewGroup.LayoutParams layoutParams = interface_hot.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		ViewGroup.LayoutParams layoutParamsvp = maininterface_vp.getLayoutParams();
		int widthvp = mDisplayMetrics.widthPixels;
		// Integer division runs before the multiply, so 1080 / 16 = 67 and the height is 603, not
		// 607.5.
		int heightvp = widthvp/16*9;
		layoutParamsvp.width = widthvp;
		layoutParamsvp.height = heightvp;
		// Queued on the view so the scroll to the top runs after the pending layout instead of
		// before the content is measured.
		view.post(new Runnable() { 
   	     @Override 
   	     public void run() { 
   	      main_sl.smoothScrollTo(0, 0); 
   	     } 
   	 	}); 
		maininterface_vp.setLayoutParams(layoutParamsvp);
		interface_hot.setLayoutParams(layoutParams);
		interface_nearby.setLayoutParams(layoutParams);
		interface_car.setLayoutParams(layoutParams);
		interface_house.setLayoutParams(layoutParams);
		interface_eat.setLayoutParams(layoutParams);
		interface_libertinism.setLayoutParams(layoutParams);
		
		//监听
		interface_hot.setOnClickListener(this);
		interface_nearby.setOnClickListener(this);
		interface_car.setOnClickListener(this);
		interface_house.setOnClickListener(this);
		interface_eat.setOnClickListener(this);
		interface_libertinism.setOnClickListener(this);
		maininterface_gv.setOnItemClickListener(this);
		
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			
			@Override
			public void onHeaderRefresh(final PullToRefreshView view) {
				 // The reload starts after a 1-second delay; onHeaderRefreshComplete is called
				 // right after the request is sent, not when it answers.
				 pullToRefreshView.postDelayed(new Runnable() {
		                public void run() {
		                	// Resets list and its count before the reload; onSuccess replaces both
		                	// again.
		                	list = new ArrayList<HashMap<String,Object>>();
		                	sub = 0;
		                	getGridView();
		        			pullToRefreshView.onHeaderRefreshComplete();
		                }
		            }, 1000);
			}
		});
		
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			
			@Override
			public void onFooterRefresh(final PullToRefreshView view) {
				 pullToRefreshView.postDelayed(new Runnable() {
		                public void run() {
		            	 // When end has reached sub, all items are already shown.
		            	 if(end == sub){
		            		 if(getActivity()!=null)
		            			 Toast.makeText(getActivity(), "再怎么加载也木有了",Toast.LENGTH_SHORT).show();
		            	 }else{
		            		 // Doubles the page size, clamped to the total: with 25 items, end
		            		 // goes 9, 18, 25.
		            		 end = end + end;
		            		 if(sub < end)//不能超过数据总数
		            			 end = sub;
		            		 // Before any data, sub is 0, so end is clamped to 0 and no empty
		            		 // slice is sent.
		            		 if(sub != 0){
		            			 final Message msg = new Message();
		            			 msg.obj = new ArrayList<HashMap<String,Object>>(list.subList(start, end));//复制start到end范围的数据
		            			 Loading.sendMessage(msg);
		            		 }
		            	 }
		            	 pullToRefreshView.onFooterRefreshComplete();
		                }
		            }, 1000);
			}
		});
	}
	
	Handler Refresh = new Handler(){
		// Each call builds a new adapter on the given slice, replacing what the grid showed.
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			List<HashMap<String,Object>> list = (List<HashMap<String,Object>>) msg.obj;
			GridViewAdp gridViewAdp = new GridViewAdp(list,getActivity());
			maininterface_gv.setAdapter(gridViewAdp);
			// Marks the first grid load as done; the location listener then updates the
			// coordinates and reloads only when the district changes.
			isload = true;
			// Unlike Loading, this path also scrolls back to the top, since it shows the first
			// page.
			main_sl.smoothScrollTo(0, 0);
		};
	};
	
	Handler Loading = new Handler(){
		// Shows the widened slice without changing isload or the scroll position.
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> list = (List<HashMap<String,Object>>) msg.obj;
			GridViewAdp gridViewAdp = new GridViewAdp(list,getActivity());
			maininterface_gv.setAdapter(gridViewAdp);
		};
	};
	
	//初始化原点
	private void intdots(){
		// Adds one 10×10 px dot per carousel image to the layout, with the first one highlighted.
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.maininterface_ll);
		dots = new ImageView[listimage.size()];
		for(int i = 0;i < listimage.size();i++){
			image = new ImageView(getActivity());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(10,10);
			p.setMargins(5, 0, 5, 0);
			image.setLayoutParams(p);
			dots[i] = image;
			if(i == 0)
				dots[i].setBackgroundResource(R.drawable.navigation_1);
			else
				dots[i].setBackgroundResource(R.drawable.navigation);
			ll.addView(dots[i]);
		}
	}
	
	//选中的点
	private void setCurrentDot(int position){
		// position must be below dots.length; it gets the highlighted background and every other
		// dot the plain one.
		for(int j = 0;j < dots.length;j++){
			dots[position].setBackgroundResource(R.drawable.navigation_1);
			if(position != j)
				dots[j].setBackgroundResource(R.drawable.navigation);
		}
	}
	
	@SuppressLint("NewApi")
	private List<ImageView> inte(List<HashMap<String,Drawable>> list){
		// Wraps each downloaded drawable in an ImageView appended to listimage, and stops early if
		// the fragment is detached.
		if(list.size() != 0){
			for(int i = 0;i< list.size();i++){
				if(getActivity() == null)
					break;
				else{
					ImageView imgview = new ImageView(getActivity());
						imgview.setBackgroundDrawable(list.get(i).get("imgId"));
						listimage.add(imgview);
				}
			}
		}else
		for(int i = 0;i< 3;i++){
			if(getActivity() == null)
				break;
			else{
				ImageView imgview = new ImageView(getActivity());
				if(i==0){
					imgview.setBackgroundResource(R.drawable.ic_launcher);
				}else if(i == list.size() + 1){
					imgview.setBackgroundResource(R.drawable.ic_launcher);
				}else{
					imgview.setBackgroundResource(R.drawable.ic_launcher);}
					listimage.add(imgview);
			}
		}
		// Returns the listimage field itself, not a new list.
		return listimage;
	}

	//定时轮播
	Thread carousel;
	Runnable r = new Runnable(){
		@Override
		public void run() {
			// SystemClock.sleep doesn't clear the interrupt flag, so after onDestroy the loop
			// stops when it next checks, after at most one more message.
			while(!Thread.currentThread().isInterrupted()){
				SystemClock.sleep(5000);
				handler.sendEmptyMessage(0);
				}
			};
	};
	
	private android.os.Handler handler = new android.os.Handler(){
		// Moves one page forward with animation; with the large start index, the pager doesn't
		// reach its end in practice.
		public void handleMessage(android.os.Message msg) {
			  super.handleMessage(msg);
			  maininterface_vp.setCurrentItem(maininterface_vp.getCurrentItem() + 1);//每5秒调动一次handler
		}
	};
	
	//监听点击
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.interface_hot:
			Intent hot = new Intent();
			hot.putExtra("title", "热点");
			hot.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toHot.action");
        	hot.setClass(getActivity(), BusinessesAty.class);
			startActivity(hot);
			break;
		case R.id.interface_nearby:
			try {
				Intent toNearby = new Intent();
				toNearby.putExtra("title", "附近");
				// 0/0 is the initial value, so the nearby page is opened only after an accepted
				// fix.
				if(Latitude == 0 && Longitude == 0){//判断是否传值
					Toast.makeText(getActivity(), "定位失败，无法获取推荐信息", Toast.LENGTH_LONG).show();
				}else{
					// 获取到所在区域的名字
					String URLCity = URLEncoder.encode(address, "UTF-8");
					// 附近界面
					toNearby.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toNear.action?address="+URLCity+"&user_id=" + LoginAty.USER_ID + "&userlati=" + Latitude + "&userlong=" + Longitude);
					toNearby.putExtra("title", "附近");
					toNearby.setClass(getActivity(), BusinessesAty.class);
					startActivity(toNearby);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		case R.id.interface_car:
			Intent car = new Intent();
			car.putExtra("title", "车子");
			// The four category buttons differ only in title and the id 1 to 4 in the url.
			car.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toClass.action?id=1");
			car.setClass(getActivity(), BusinessesAty.class);
			startActivity(car);
			break;
		case R.id.interface_house:
			Intent house = new Intent();
			house.putExtra("title", "房子");
			house.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toClass.action?id=2");
			house.setClass(getActivity(), BusinessesAty.class);
			startActivity(house);
			break;
		case R.id.interface_eat:
			Intent eat = new Intent();
			eat.putExtra("title", "吃喝");
			eat.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toClass.action?id=3");
			eat.setClass(getActivity(), BusinessesAty.class);
			startActivity(eat);
			break;
		case R.id.interface_libertinism:
			Intent libertinism = new Intent();
			libertinism.putExtra("title", "玩乐");
			libertinism.putExtra("url", getText(R.string.uri_prefix) + "/car/android/toClass.action?id=4");
			libertinism.setClass(getActivity(), BusinessesAty.class);
			startActivity(libertinism);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
        // The tapped item is read from the grid, which still shows its items while a refresh has
        // emptied list.
        intent.putExtra("url", getText(R.string.uri_prefix) + "/car/android/getOne.action?wares_id="+((HashMap<?,?>) parent.getItemAtPosition(position)).get("id").toString()+"&user_id=" + LoginAty.USER_ID);
        intent.putExtra("title", "附近推荐");
        intent.setClass(getActivity(), BusinessesAty.class);
        startActivity(intent);
	}
	@Override
    public void onStop() {
        super.onStop();
        // Stops location updates when the fragment is no longer visible; onStart restarts them.
        locationClient.stop();
    }
	@Override
	public void onStart() {
		super.onStart();
		// The client is also started in toLocation; this restarts it after onStop.
		locationClient.start();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// carousel is null if the carousel was never built, for example on a failed or empty ad
		// list.
		if (carousel != null)
			carousel.interrupt();
	}
	//百度位置定位
	private void toLocation() {
		// Runs on the background thread started in onCreate.
		LocationClientOption option = new LocationClientOption(); //用户配置定位SDK参数
		
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式
		//LocationMode.Hight_Accuracy：高精度；
		//LocationMode. Battery_Saving：低功耗；
		//LocationMode. Device_Sensors：仅使用设备；
		option.setCoorType("bd09ll"); //设置返回定位结果坐标系
		//gcj02：国测局加密的坐标
		//bd09ll: 百度加密经纬度坐标
		//bd09: 百度加密墨卡托坐标
		option.setScanSpan(20000); //设置发起定位请求的间隔，int类型，单位ms，如果设置为0表示只定位一次
		option.setOpenGps(true); //是否使用GPS
		option.setIsNeedAddress(true); //设置时候需要得到地址
		
		locationClient.setLocOption(option);
		locationClient.start();
		// The listener is registered after start; fixes of any type other than GPS or network are
		// ignored.
		locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
					// Before the first grid load, every fix updates the static coordinates and
					// district; after it, only a fix in another district does.
					if (!isload) {
						Latitude = location.getLatitude();
						Longitude = location.getLongitude();
						address = location.getDistrict();
					}
					// Trace: on the first fix, isload is false, so the else branch loads the grid
					// even though the district matches; later fixes in the same district return,
					// and a new district reloads the grid.
					if (address != null) {
						// 返回的区域不一样
						if (address.equals(location.getDistrict()) && isload) {
							return;
						} else {
							Latitude = location.getLatitude();
							Longitude = location.getLongitude();
							address = location.getDistrict();
							// The listener can fire after the fragment is detached, when
							// getGridView would have no activity for its cookie store.
							if (MainInterfaceFragment.this.getActivity() != null)
								getGridView();
						}
					} else {
						// A fix without a district is only stored, and the next fix with a
						// district triggers the load.
						address = location.getDistrict();
					}
				}
			}
		});
	}
}
