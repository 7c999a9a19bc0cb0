/*
 * Stand-in for the social sharing SDK (no registry here serves it, and the social apps are not
 * here): a platform's share hands its text and link to Android's own share (ACTION_SEND).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;

	private final Context context;
	private final String name;

	Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void share(ShareParams params) {
		String link = params.url != null ? params.url : params.titleUrl;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, params.title);
		send.putExtra(Intent.EXTRA_TEXT, link == null ? params.text : params.text + " " + link);
		if (params.imageUrl != null) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.parse(params.imageUrl));
		}
		send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(send);
	}

	public static class ShareParams {
		String title, titleUrl, text, imageUrl, url;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setSite(String site) {
		}

		public void setSiteUrl(String siteUrl) {
		}

		/**
		 * Ignored here; ShareSDK shapes the share by this type, but this stub always sends plain
		 * text.
		 */
		public void setShareType(int shareType) {
		}
	}
}
