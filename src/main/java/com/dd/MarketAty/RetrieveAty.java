/*
 * Opens the toPass page in MineOtherAty, putting its url extra on the intent before super.onCreate
 * runs.
 */
package com.dd.MarketAty;

import android.os.Bundle;

/**
 * 找回密码页面
 */
public class RetrieveAty extends MineOtherAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", getText(R.string.uri_prefix) + "/car/weixin/myIndex/toPass.action");
		super.onCreate(savedInstanceState);
	}
}
