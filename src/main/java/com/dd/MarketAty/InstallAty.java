/*
 * Logs an "open" entry and prints one line when created; it sets no layout.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class InstallAty extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.e("install", "open");
		System.out.println("- -");
	}
}
