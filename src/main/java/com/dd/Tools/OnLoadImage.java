/*
 * Downloads an image with AsyncHttpClient and decodes it into a bitmap. It then passes the bitmap
 * and the URL to the listener through a Handler. On failure the listener receives a null bitmap.
 */
package com.dd.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.apache.http.Header;

/**
 * 拷贝网络图片
 */
public class OnLoadImage {

	public interface OnLoadImageListener {

		/**
		 * 异步加载获取图片
		 * 
		 * @param bitmap
		 * @param url
		 */
		public void OnLoadImage(Bitmap bitmap, String url);
	}

	public static void onLoadImage(final String imageUrl,
			final OnLoadImageListener onLoadImageListener) {

		// A Handler built without a Looper binds to the calling thread's looper, so onLoadImage
		// must be called on a thread that has one, and the listener runs on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				onLoadImageListener.OnLoadImage((Bitmap) msg.obj, imageUrl);
			};
		};

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(imageUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// 请求成功把responsebody转化成流写入bitmap中，
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height: an 800x600
				// image becomes 200x150, with one sixteenth of the pixels.
				options.inSampleSize = 4;

				InputStream is = new ByteArrayInputStream(responseBody);

				// decodeStream returns null for data it cannot decode, so the listener can also
				// get null after a successful request.
				SoftReference<Bitmap> soft = new SoftReference<Bitmap>(
						BitmapFactory.decodeStream(is, null, options));

				Bitmap bitmap = soft.get();
				Message msg = new Message();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

				Message msg = new Message();
				msg.obj = null;
				handler.sendMessage(msg);

			}
		});

	}
}
