/*
 * Opens the search page in MineOtherAty; the url carries LoginAty.USER_ID as it stands when the
 * screen is created.
 */
package com.dd.MarketAty;

import android.os.Bundle;

/**
 * 搜索页面
 */
public class SearchAty extends MineOtherAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", getText(R.string.uri_prefix) + "/car/android/toSearch.action?user_id=" + LoginAty.USER_ID);
		super.onCreate(savedInstanceState);
	}
}
