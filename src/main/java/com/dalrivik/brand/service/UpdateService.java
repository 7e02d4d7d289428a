/*
 * Runs on an IntentService worker thread to fetch a fresh application package and hand it to the
 * system installer. onHandleIntent first asks getDownloaded whether a matching package younger
 * than thirty minutes already sits in the save location; if so, that package is installed and
 * nothing is downloaded. Otherwise startNotification posts an ongoing progress notification, and
 * the HTTP response body flows through saveToSDCard into copyStream. copyStream reports progress
 * through progressNotification, and reaching 100% launches the installer once isSignedLikeSelf
 * accepts the file. apkFile is the state shared by these steps, set by whichever of getDownloaded
 * or saveToSDCard ran last.
 */
package com.dalrivik.brand.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.dalrivik.brand.BrandRemind;
import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AzkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateService extends IntentService {
	private final String UPDATE_URL = "http://www.updates.example/brand.apk";
	private final String TAG = "update";
	private final int TIMEOUTCONNECTION = 30 * 1000;// 超时30秒
	/**
	 * Read timeout between received packets, not a cap on the whole download; thirty minutes is
	 * also the freshness window getDownloaded uses.
	 */
	private final int TIMEOUTSOCKET = 30 * 60 * 1000;// soket超时
	private final String FOLDER = "Downloads";
	private final String FILENAME = "dalrivik.apk";
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Notification id shared by every notify and cancel call, so progress updates replace one
	 * notification instead of stacking new ones.
	 */
	private final int resourceId = R.id.app_notification_update;
	/**
	 * Static flag set in onStartCommand and cleared in onDestroy, so other code can tell whether
	 * the service is alive; intents sent while it runs queue on the same worker thread.
	 */
	public static boolean isRunning = false;
	/**
	 * Points at the package being checked, written or installed; progressNotification reads it at
	 * 100%, so saveToSDCard must assign it before copyStream runs.
	 */
	private File apkFile;

	public UpdateService() {
		super("AZK_UPDATE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AzkHelper.showLog(TAG, "onHandleIntent");

		// 读取缓存直接安装
		if (getDownloaded()) return;

		InputStream is = null;

		try {
			// Must run before any progress call: it creates notificationManager and notification,
			// which progressNotification and the finally block dereference.
			startNotification();
			// 尝试下载
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUTCONNECTION);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(UPDATE_URL);
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			HttpEntity responseEntity = response.getEntity();

			// Any status of 300 or above is a failure: the entity is drained so the connection can
			// be released, then the thrown exception is logged by the catch below.
			if (statusLine.getStatusCode() >= 300) {
				if (responseEntity != null) {
					responseEntity.consumeContent();
				}
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}

			is = responseEntity.getContent();
			// A negative length means the server sent none; copyStream treats any value of zero or
			// less as unknown.
			long updateTotalSize = response.getEntity().getContentLength();

			saveToSDCard(is, updateTotalSize);
		} catch (Exception ex) {
			AzkHelper.showErrorLog(TAG, "UpdateService Exception:" + ex.getMessage());
		} finally {
			// 下载完成时已取消；失败时也不留下进度通知
			notificationManager.cancel(resourceId);
		}
	}

	private void saveToSDCard(InputStream is, long updateTotalSize)
			throws IOException {
		String state = Environment.getExternalStorageState();
		OutputStream output;
		// Private fallback directory, created by getDir if absent; it is written only when
		// external storage is not mounted.
		File cacheFolder = getDir("apk", MODE_WORLD_READABLE);

		// SD卡可用优先保存在SDcard
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AzkHelper.showLog(TAG, "安装文件保存至ExternalStorage");

			File folder = new File(Environment.getExternalStorageDirectory(),
					FOLDER);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			apkFile = new File(folder, FILENAME);

			// 保存分发前文件需要删除
			if (apkFile.exists()) {
				apkFile.delete();
			}

			output = new FileOutputStream(apkFile);

			copyStream(is, output, updateTotalSize);
		}
		// 无SD卡优先保存到应用目录
		else if (cacheFolder != null && cacheFolder.exists()) {
			AzkHelper.showLog(TAG, "安装文件保存至CacheDir");
			try {
				apkFile = new File(cacheFolder, FILENAME);

				// 保存分发前文件需要删除
				if (apkFile.exists()) {
					apkFile.delete();
				}

				output = new FileOutputStream(apkFile);

				copyStream(is, output, updateTotalSize);

				// 得到权限
				String[] args = { "chmod", "644", apkFile.getPath() };
				// Sets mode 644 so readers outside the app can open the file; the process is not
				// waited on, and a failure to start it is ignored.
				ProcessBuilder pb = new ProcessBuilder(args);
				try {
					pb.start();
				} catch (IOException e) {
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(TAG, "保存至getCacheDir出错： " + e.toString());
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			AzkHelper.showErrorLog(TAG, "SD卡只读");
		} else {
			AzkHelper.showErrorLog(TAG, "手机没有SD卡");
		}
	}

	/**
	 * 获取缓存文件
	 * @return boolean
	 */
	private boolean getDownloaded() {
		// Looks only where saveToSDCard would write: external storage when mounted, otherwise the
		// private apk directory, and never the other one. Any exception reports false, so a
		// download follows.
		try {
			String state = Environment.getExternalStorageState();
			File cacheFolder = getDir("apk", MODE_WORLD_READABLE);

			// 优先读取SDcard缓存
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				AzkHelper.showLog(TAG, "读取ExternalStorage缓存apk");
				File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
				apkFile = new File(folder, FILENAME);

				// 存在30分钟内缓存安装包
				if (apkFile.exists()
						&& System.currentTimeMillis() - apkFile.lastModified() <= 30 * 60 * 1000
						&& isSignedLikeSelf(apkFile)) {
					installApk(apkFile);
					return true;
				}
			} else if (cacheFolder != null && cacheFolder.exists()) {
				AzkHelper.showLog(TAG, "读取CacheDir缓存apk");
				apkFile = new File(cacheFolder, FILENAME);

				if (apkFile.exists()
						&& System.currentTimeMillis() - apkFile.lastModified() <= 30 * 60 * 1000
						&& isSignedLikeSelf(apkFile)) {
					installApk(apkFile);
					return true;
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog("getDownloaded 出错" + e.toString());
		}

		return false;
	}

	/**
	 * 安装包与当前应用包名及签名一致
	 * @param file
	 * @return boolean
	 */
	private boolean isSignedLikeSelf(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(),
					PackageManager.GET_SIGNATURES);
			// A file the package manager cannot parse, or one with no signatures, is rejected
			// before any comparison.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo self = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Both the package name and the whole signature array must match; Arrays.equals
			// compares element by element in order, so a different signer or an extra signature
			// fails.
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(self.signatures, archive.signatures);
		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "签名校验出错： " + e.toString());
			return false;
		}
	}

	/**
	 * 安装下载文件
	 * @param file
	 */
	private void installApk(File file) {
		Uri uri = Uri.fromFile(file);
		AzkHelper.showLog(TAG, "路径：" + file.getAbsolutePath());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Starting an activity from a Service context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void copyStream(InputStream is, OutputStream os,
			long updateTotalSize) throws IOException {
		byte[] bytes = new byte[4096];
		int count;
		int totalReadSize = 0;
		int per = 0;
		try {
			while ((count = is.read(bytes, 0, 4096)) != -1) {
				os.write(bytes, 0, count);
				totalReadSize += count;
				// Multiplying by 100L widens to long before dividing, so the product cannot
				// overflow an int for totals above about 21 MB. Example: 4,096 of 1,000,000 bytes
				// gives 0%, and 512,000 gives 51%.
				int progress = updateTotalSize > 0 ? (int) (totalReadSize * 100L / updateTotalSize) : 0;

				// per is the next even threshold that triggers a report and rises by 2 each time,
				// so at most about fifty updates are posted. The first chunk always reports, since
				// 0 >= 0. With a known length, the last read always reaches 100, because per stays
				// even and never passes 100 before that read.
				if (progress >= per) {
					per += 2;
					progressNotification(progress);
					AzkHelper.showLog(TAG, "下载进度:" + progress);
				}
			}
			// 服务器未给出长度时，读完即下载完成
			if (updateTotalSize <= 0 && totalReadSize > 0) {
				// With no length, only the first chunk reported (at 0%), so this call is the one
				// that triggers installation; an empty body never does.
				progressNotification(100);
			}
		} finally {
			// Both streams are closed even when a read or write throws.
			is.close();
			os.close();
		}
	}

	/**
	 * startNotification
	 */
	private void startNotification() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notification = new Notification(
				android.R.drawable.stat_sys_download, "下载爱折客",
				System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(this.getPackageName(),
				R.layout.download_notification);
		contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
		contentView.setTextViewText(R.id.progress_text, "0%");
		contentView.setTextViewText(R.id.title, "开始下载应用程序");
		contentView.setTextViewText(R.id.description, "爱折客更新");
		contentView.setImageViewResource(R.id.appIcon,
				android.R.drawable.stat_sys_download);
		// The ongoing flag stops the user from swiping the progress notification away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent notificationIntent = new Intent(this, BrandRemind.class);
		// Tapping the notification opens BrandRemind, not the installer.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, notificationIntent, 0);

		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		notificationManager.notify(resourceId, notification);
	}

	/**
	 * progressNotification
	 * @param progress
	 */
	private void progressNotification(int progress) {
		String progressStr = progress + "%";
		notification.contentView.setProgressBar(R.id.progress_bar, 100,
				progress, false);
		notification.contentView.setTextViewText(R.id.progress_text,
				progressStr);
		if (progress == 0) {
			notification.contentView.setTextViewText(R.id.title, "开始下载应用程序");
		}

		// At 100 the package is verified and the installer is launched directly; the notification
		// is then removed rather than updated.
		if (progress == 100) {
			notification.tickerText = "爱折客下载完成,请安装";
			notification.contentView.setTextViewText(R.id.title, "下载完成,请安装");
			notification.contentView.setTextColor(R.id.title, Color.GRAY);

			// 点击安装应用
			if (isSignedLikeSelf(apkFile)) {
				Uri uri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				AzkHelper.showErrorLog(TAG, "安装包签名不一致");
			}

			notificationManager.cancel(resourceId);

			if (apkFile.exists()) {
				AzkHelper.showLog(TAG, "下载完成路径：" + apkFile.getAbsolutePath());
			}
		} else {
			// Re-posting under the same id refreshes the existing notification with the changed
			// RemoteViews.
			notificationManager.notify(resourceId, notification);
		}
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		return super.onStartCommand(intent, flags, startId);
	}
}
