/*
 * Stand-in for the social sharing SDK (no registry here serves it, and the social apps are not
 * here): a platform's share hands its text and link to Android's own share (ACTION_SEND).
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Lists the five platforms and the custom label; picking a platform runs the callback, then shares. */
public class OnekeyShare {

	private static final String[] PLATFORMS = { QQ.NAME, QZone.NAME, SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME };

	private ShareContentCustomizeCallback callback;
	private String label;
	private View.OnClickListener labelListener;

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	/**
	 * Both logos are ignored here and only the label is listed, whereas OnekeyShare shows the
	 * logo.
	 */
	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		this.label = label;
		this.labelListener = listener;
	}

	public void show(Context context) {
		ShareSDK.initSDK(context);
		String[] items = PLATFORMS;
		if (label != null) {
			items = java.util.Arrays.copyOf(PLATFORMS, PLATFORMS.length + 1);
			items[PLATFORMS.length] = label;
		}
		new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == PLATFORMS.length) {
					labelListener.onClick(((AlertDialog) dialog).getListView());
					return;
				}
				Platform platform = ShareSDK.getPlatform(PLATFORMS[which]);
				Platform.ShareParams params = new Platform.ShareParams();
				if (callback != null) {
					callback.onShare(platform, params);
				}
				platform.share(params);
			}
		}).show();
	}
}
