/*
 * Downloads APK files requested by start intents on background threads and hands each finished
 * file to the system package installer. onCreate builds one shared HTTP client and picks the
 * storage location: a Downloads folder on external storage when it is mounted, otherwise a private
 * app directory. onStart checks the intent extras and uses downList to drop repeat requests for a
 * package. startDownload either installs a file already on disk or starts a thread that streams
 * the response to disk while updating a progress notification. Every path ends in
 * downloadComplete, which stops the service once downList is empty, and onDestroy shuts down the
 * client's connections.
 */
package com.dalrivik.brand.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AzkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service that downloads APK files in the background and starts their installation.
 */
public class DownloadService extends Service {
	
	private String appName; 
	private final String TAG = "download";
	/**
	 * APK download folder.
	 */
	private final String FOLDER = "Downloads";

	private NotificationManager notificationManager;
	private DefaultHttpClient httpClient;
	/**
	 * A Vector because worker threads remove entries through downloadComplete while onStart adds
	 * them on the main thread.
	 */
	private Vector<String> downList = new Vector<String>(); // 存储正在下载的ID列表
	/**
	 * Set only when external storage was mounted in onCreate; when present it takes priority over
	 * cacheFolder for both lookup and writing.
	 */
	private File folder; // SD下载路径
	private File cacheFolder; // 手机缓存路径
	
	// Timeout (milliseconds)
	private final int TIMEOUTCONNECTION = 30000;
	// Timeout (milliseconds)
	private final int TIMEOUTSOCKET = 1800000;
	/**
	 * Notification id for the storage warnings posted from onCreate, so a later warning replaces
	 * an earlier one.
	 */
	private final int resouceIdTips = 5741229;
	
	/**
	 * Hour-level stamp added to file names, so a file downloaded within the same hour is reused by
	 * startDownload; hh is the 12-hour field with no am/pm marker, so 10 a.m. and 10 p.m. of one
	 * day give the same stamp.
	 */
	private String dFormat = "yyyyMMddhh";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so callers must use startService.
		return null;
	}

	@Override
	public void onCreate() {
		AzkHelper.showLog(TAG ,"DownloadService onCreate");
		super.onCreate();
		
		this.httpClient = createHttpClient();
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		this.appName = this.getResources().getString(R.string.app_name);

		String state = Environment.getExternalStorageState();
		// Resolved before the state check so it is available even when external storage is
		// mounted; startDownload falls back to it if folder no longer exists.
		this.cacheFolder = this.getDir("apk", Context.MODE_WORLD_READABLE);
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			this.folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
			if (!this.folder.exists()) {
				this.folder.mkdirs();
			}
		} else if (this.cacheFolder != null && this.cacheFolder.exists()) {
			// Storage is not mounted but the private folder exists, so downloads go there without
			// warning the user.
			AzkHelper.showLog(TAG ,"安装文件保存至CacheDir");
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			AzkHelper.showErrorLog(TAG ,"SD卡只读");
			// Only reached when the private folder is also missing; the user is told through a
			// notification.
			displayNotification(this.appName, this.resouceIdTips, "SD卡只读");
		} else {
			AzkHelper.showErrorLog(TAG ,"手机没有SD卡");
			displayNotification(this.appName, this.resouceIdTips, "S手机没有SD卡");
		}

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStart(Intent intent, int startId) {
		AzkHelper.showLog(TAG ,"onStart:" + startId);
		
		// A null intent and a missing extra are handled the same way: logged and ignored, with no
		// download started.
		HashMap<String, String> extraInfo = intent == null ? null
				: (HashMap<String, String>) intent.getSerializableExtra("extraInfo");
		if (extraInfo == null) {
			AzkHelper.showErrorLog(TAG ,"service intent没有传递extraInfo");
			return;
		}
		// The required keys are checked in order (packageName, appName, apkUrl), and the first
		// missing one ends the request.
		if(!extraInfo.containsKey("packageName")){
			AzkHelper.showErrorLog(TAG ,"service extraInfo没有传递packageName");
			return;
		}
		
		final String packageName = extraInfo.get("packageName");
		AzkHelper.showLog(TAG ,"packageName: " + packageName);
		if(!extraInfo.containsKey("appName")){
			AzkHelper.showErrorLog(TAG ,"service extraInfo没有传递appName");
			return;
		}
		final String appName = extraInfo.get("appName");
		
		if(!extraInfo.containsKey("apkUrl")){
			AzkHelper.showErrorLog(TAG ,"service extraInfo没有传递apkUrl");
			return;
		}
		final String apkUrl = extraInfo.get("apkUrl");
		
		// 避免重复下载
	   	if(downList.indexOf(packageName) > -1){
	   		// A package already in downList is ignored, so at most one download thread runs per
	   		// package name.
	   		return;
	   	}else{
	   		downList.add(packageName);
	   	}
	   	
	   	this.startDownload(packageName, appName, apkUrl);
	   	
	}

	private void startDownload(final String packageName, final String appName, final String apkUrl) {
		
		SimpleDateFormat formatter = new SimpleDateFormat(dFormat);       
		String dateString = formatter.format(new Date());  
		
		// The name is the package name's hash followed by the stamp; for example a hash of -512
		// and stamp S give "-512S.apk", and the hash may be negative.
		final String apkName = String.valueOf(packageName.hashCode()) + dateString + ".apk";
		AzkHelper.showLog(TAG ,"apkName: " + apkName);
		// 检查本地目录是否已经存在安装文件
		File apkFile = null;
		// Same folder priority as the writer thread below, so a file from an earlier download is
		// looked for where it would have been written.
		if (this.folder != null && this.folder.exists()) {
			apkFile = new File(folder, apkName);
		} else if (this.cacheFolder != null && this.cacheFolder.exists()) {
			apkFile = new File(cacheFolder, apkName);
		}
		
		// 发现本地已经有了相同安装文件则直接执行安装
		if (apkFile != null && apkFile.exists()) {
			// An existing file is taken as complete, because failed downloads delete their file;
			// it is installed at once and the package is released without any network access.
			AzkHelper.showLog(TAG ,"已经下载：" + packageName);
			this.installApk(apkFile, packageName);
			this.downloadComplete(packageName);
		} else {
			AzkHelper.showLog(TAG ,"开始下载：" + apkName);
			// 开始后台任务下载
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Stays 0 until the notification is posted, so the catch blocks cancel nothing
					// when a failure happens earlier.
					int notificationId = 0;
					try {
						
							// Download Thread Start
							String ticker = "下载" + appName;
							
							// configure the notification
							Notification notification = new Notification(android.R.drawable.stat_sys_download, ticker, System.currentTimeMillis());

							// 自定义notification
							RemoteViews contentView = new RemoteViews(DownloadService.this.getPackageName(), R.layout.download_notification);                       
							// The maximum of 100 makes every progress value below a percentage.
							contentView.setProgressBar(R.id.progress_bar, 100, 0, false);    
				            contentView.setTextViewText(R.id.progress_text, "0%");    
				            contentView.setTextViewText(R.id.title, "开始下载应用程序");
				            contentView.setTextViewText(R.id.description, ticker);   
				            contentView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);
				            
				            // add FLAG_ONGOING_EVENT to the notification so it will display a status
							notification.flags |= Notification.FLAG_ONGOING_EVENT;
							
							PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, null, 0);

				            notification.contentView = contentView;
				            notification.contentIntent = contentIntent;
				            // issue the notification
				            notificationId = packageName.hashCode();
				            notificationManager.notify(notificationId, notification);
				            
				            // Thread.interrupted also clears the flag; the exception goes to the
				            // generic catch, which removes the notification, and the finally
				            // releases the package.
				            if (Thread.interrupted()) {
									throw new Exception("Thread interrupted");
							}

							// 开始下载和载入
							HttpGet httpget = new HttpGet(apkUrl);
							HttpResponse response = DownloadService.this.httpClient.execute(httpget); 
							StatusLine statusLine = response.getStatusLine();
							HttpEntity entity = response.getEntity();
							// Any status of 300 or above counts as failure; the body is consumed
							// first so the pooled connection is released before throwing.
							if (statusLine.getStatusCode() >= 300) {
								if (entity != null) {
									entity.consumeContent();
								}
								throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
							} 
							
							// The length is -1 when the server sends none; the read loop below
							// handles that case.
							long updateTotalSize = response.getEntity().getContentLength();
							InputStream is = entity.getContent();
							
							File file = null;
							if (DownloadService.this.folder != null && DownloadService.this.folder.exists()) {
								file = new File(folder, apkName);
							} else if (DownloadService.this.cacheFolder != null && DownloadService.this.cacheFolder.exists()) {
								AzkHelper.showLog(TAG ,"临时文件保存至CacheDir");
								file = new File(cacheFolder, apkName);
							}
							if(file != null && file.exists()){
								file.delete();
							}
							// No folder is usable; the input stream is closed here because the
							// finally block below has not been entered yet.
							if (file == null) {
								is.close();
								throw new Exception("无法创建临时文件夹");
							}
							OutputStream os;
							try {
								os = new FileOutputStream(file);
							} catch (IOException e) {
								// Opening the file failed, so the input stream is closed before
								// rethrowing, since the outer catch does not close it.
								is.close();
								throw e;
							}
							// Files in the private directory get mode 644 so the installer,
							// running as another app, can read them; chmod runs as a separate
							// process that is not waited for, and failure to start it is only
							// logged.
							if (file.getParentFile().equals(DownloadService.this.cacheFolder)) {
								// 修改缓存文件权限，以便安装程序读取
								String[] strCmd = { "chmod", "644", file.getPath() };
								ProcessBuilder chmod = new ProcessBuilder(strCmd);
								try {
									chmod.start();
								} catch (IOException e) {
									AzkHelper.showLog(TAG ,"ProcessBuilder: "+e.toString());
								}
							}
							
							boolean downloaded = false;
							try {
								int BUFFER_SIZE = 4096;
						        byte[] bufferBytes = new byte[BUFFER_SIZE];
						        long downloadSize = 0;
						        
						        int cacheLevel = 0;
						        
						        while (true) {
						            int readed = is.read(bufferBytes, 0, BUFFER_SIZE);
						            // With a known length, end of stream stops the loop. With an
						            // unknown length and some bytes read, the total becomes the
						            // bytes read and one zero-length pass follows, which gives 100
						            // percent and triggers the install; the next read returns -1
						            // again and breaks, because the total is now positive.
						            if (readed == -1) {
						            	// 服务器未给出长度时，读完即下载完成
						            	if (updateTotalSize > 0 || downloadSize == 0) {
						            		break;
						            	}
						            	updateTotalSize = downloadSize;
						            	readed = 0;
						            }
						            os.write(bufferBytes, 0, readed);
						            downloadSize += readed;
									// For example, 1,000,000 of 4,000,000 bytes gives 25.
									int downloadProgress = (int) (downloadSize * 100 / updateTotalSize);
									
									// cacheLevel rises by 2 per update rather than jumping to the
									// current percentage, so after a jump from 0 to 25 an update
									// is posted on every chunk until cacheLevel passes 25, then
									// about every 2 percent.
									if (downloadProgress >= cacheLevel) {
										cacheLevel += 2;
										
										String progress_text = String.valueOf(downloadProgress) + "%";
										notification.contentView.setProgressBar(R.id.progress_bar, 100, downloadProgress, false);
										notification.contentView.setTextViewText(R.id.progress_text, progress_text);
										// Reaching 100 marks success, so the finally block keeps
										// the file; installation is requested and the progress
										// notification removed.
										if(downloadProgress==100){
											AzkHelper.showLog(TAG ,"下载进度完成");
											downloaded = true;
											DownloadService.this.installApk(file, packageName);
											notificationManager.cancel(notificationId);
											if(file.exists()){
												AzkHelper.showLog(TAG ,"下载完成路径："+file.getAbsolutePath());
											}
										}else{
											// contentView is the same object as
											// notification.contentView, so this title change goes
											// out with the notify call below.
											contentView.setTextViewText(R.id.title, "正在下载应用程序");
											notificationManager.notify(notificationId, notification);
										}
									}
						       }
						       
						    }finally {
						    	// Both streams are always closed. Unless the download reached 100,
						    	// the partial file is deleted and the notification cancelled,
						    	// which is what lets startDownload treat an existing file as
						    	// complete.
						    	is.close();
						    	os.close();
						    	if (!downloaded) {
						    		file.delete();
						    		notificationManager.cancel(notificationId);
						    	}
							}
							
						} catch (ConnectTimeoutException e) {
							// Only a connection timeout (30 s) is reported here; a read timeout
							// falls through to the generic catch.
							AzkHelper.showErrorLog(TAG ,"DownloadService异常: 下载超时");
							if(notificationId != 0){
								notificationManager.cancel(notificationId);
							}
						} catch (Exception e) {
							AzkHelper.showErrorLog(TAG ,"DownloadService异常:" + e);
							if(notificationId != 0){
								notificationManager.cancel(notificationId);
							}
						}finally{
							// Runs on this worker thread whatever the outcome, so the package
							// always leaves downList.
							DownloadService.this.downloadComplete(packageName);
						}
					}
				});
			// MIN_PRIORITY is 1, so downloads run at 4, just below normal priority.
			thread.setPriority(Thread.MIN_PRIORITY + 3);
			thread.start();
		}
	}

	/**
	 * 安装应用程序
	 * @param file
	 * @param packageName
	 */
	private void installApk(File file, String packageName) {
		
		// Any activity handling the package-archive MIME type receives the file; NEW_TASK is
		// needed because a service has no activity task to start into.
		Intent install = new Intent(Intent.ACTION_VIEW);  
		Uri uri = Uri.fromFile(file); 

		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(uri, "application/vnd.android.package-archive");  
		this.startActivity(install);
	}
	
	/**
	 * 下载完成
	 * @param packageName
	 */
	private void downloadComplete(String packageName){
		// Called on the main thread for a file already on disk and on a worker thread after a
		// download; stopSelf runs only when no package remains in progress.
		downList.remove(packageName);
		
		if(downList.size() == 0){
			this.stopSelf();
		}
	}
	
	/**
	 * Display a notification in the notifications bar.
	 * @param title 标题
     * @param resouceId ID
     * @param message 消息
	 */
	private void displayNotification(String title, int resouceId, String message) {
	    Notification acceptanceNotification = new Notification(android.R.drawable.stat_sys_download, message, System.currentTimeMillis());
	    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, null, 0);
	    acceptanceNotification.setLatestEventInfo(this, title, message, contentIntent);
	    // Assigning the flags replaces any others, leaving only auto-cancel, so tapping removes
	    // the entry.
	    acceptanceNotification.flags = Notification.FLAG_AUTO_CANCEL;
	    notificationManager.notify(resouceId, acceptanceNotification);
	}

	@Override
	public void onDestroy() {
		AzkHelper.showLog(TAG ,"DownloadService onDestroy");
		super.onDestroy();
		// Shutting down closes every pooled connection of the shared client.
		if(this.httpClient != null && this.httpClient.getConnectionManager() != null){
			this.httpClient.getConnectionManager().shutdown();
		}
	}
	
	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Allows up to 8 concurrent connections per host; the thread-safe manager is needed
		// because each download thread uses this single client.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(8));
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUTCONNECTION);
		// The socket timeout limits each wait for data (30 minutes), not the whole transfer.
		HttpConnectionParams.setSoTimeout(params, TIMEOUTSOCKET);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}

}
