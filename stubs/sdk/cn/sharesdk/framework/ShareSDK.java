/*
 * Stand-in for the social sharing SDK (no registry here serves it, and the social apps are not
 * here): a platform's share hands its text and link to Android's own share (ACTION_SEND).
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	static Context context;

	public static void initSDK(Context context) {
		ShareSDK.context = context.getApplicationContext();
	}

	public static Platform getPlatform(String name) {
		return new Platform(context, name);
	}
}
