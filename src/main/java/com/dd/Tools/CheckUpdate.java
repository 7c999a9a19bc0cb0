/*
 * Compares the installed version name with a given one and queues a package download through the
 * system DownloadManager. The id returned by enqueue is kept in the public reference field and
 * also saved under "plato" in the "downloadplato" preferences.
 */
package com.dd.Tools;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public class CheckUpdate {

	Context context;

	public long reference;

	public CheckUpdate(Context context) {

		this.context = context;
	}

	/**
	 * 比对版本号
	 * 
	 * @param currentVersion 要比对的版本号
	 * @return 与已安装版本不同时返回true
	 * @throws NameNotFoundException 找不到本应用包信息时
	 */
	public boolean check(String currentVersion) throws NameNotFoundException {

		PackageManager packageManager = context.getPackageManager();

		PackageInfo packageInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		String OldVersion = packageInfo.versionName;

		// Any difference counts, not only a higher version: "1.2" against "1.10" returns true, and
		// so does "2.0" against "1.0".
		if (!OldVersion.equals(currentVersion)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 下载新版本（使用系统自带下载器）
	 * 
	 * @param url 下载地址
	 */
	public void Update(String url) {

		// 判断是否有安装SD卡
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// 调用系统下载器
			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri downloadUri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(
					downloadUri);
			request.setTitle("大便宜");
			
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The file gets a fixed name in the public Downloads folder, and the MIME type marks
			// it as an installable package.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					"BigCheap.apk");
			request.setMimeType("application/vnd.android.package-archive");
			request.setVisibleInDownloadsUi(true);
			// enqueue returns the download id that is then saved; this id is the only link to the
			// download after this method returns.
			reference = downloadManager.enqueue(request);

			// 储存下载ID
			SharedPreferences sPreferences = context
					.getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
			sPreferences.edit().putLong("plato", reference).commit();

		} else {
			// Without mounted external storage nothing is queued and reference keeps its previous
			// value.
			Toast.makeText(context, "安装SD卡", Toast.LENGTH_LONG).show();
		}

	}

}
