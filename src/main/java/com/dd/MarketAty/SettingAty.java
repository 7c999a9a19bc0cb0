/*
 * Opens the setting page in MineOtherAty; the url is set before super.onCreate and carries the
 * user id current at creation.
 */
package com.dd.MarketAty;

import android.os.Bundle;

/**
 * 设置页面
 */
public class SettingAty extends MineOtherAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", getText(R.string.uri_prefix) + "/car/android/setting.action?user_id=" + LoginAty.USER_ID);
		super.onCreate(savedInstanceState);
	}
}
