/*
 * Loads a bitmap for a url through OnLoadImage and puts it in the ImageView only if the view still
 * wants that url.
 */
package com.dd.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 把网络图片加载到ImageView中
 */
public class ImageLoader {

	Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// 复用的视图只显示最后请求的图片
		imageView.setTag(url);
		OnLoadImage.onLoadImage(url, new OnLoadImage.OnLoadImageListener() {
			@Override
			public void OnLoadImage(Bitmap bitmap, String imageUrl) {
				// A null bitmap is ignored as well, leaving whatever the view already shows.
				if (bitmap != null && imageUrl.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}
}
