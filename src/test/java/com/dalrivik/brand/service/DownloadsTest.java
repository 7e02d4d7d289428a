/*
 * Robolectric tests of DownloadService, which fetches another app's APK named in an extraInfo map,
 * and UpdateService, which fetches this app's update into apk/dalrivik.apk, both against the stub
 * server. Each run is waited out until the service stops itself. The test then checks the progress
 * notification, that it has been removed, and the install intent left on the application. holdAt
 * blocks the service thread at a chosen log line, so a test can read the 0% notification and send
 * a second request mid-download before letting it go. The @After step frees any held thread and
 * resets the stub server's cut and chunked flags.
 */
package com.dalrivik.brand.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.widget.*;

import com.dalrivik.brand.*;
import com.dalrivik.brand.activity.About;
import com.dalrivik.brand.model.Api;
import com.dalrivik.brand.utils.AzkHelper;

import java.io.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** DownloadService and UpdateService against the server's APKs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Length of the stub APK file; a complete download or update must have exactly this length.
	 */
	private static final long APK_SIZE = new File("stubs/app.apk").length();
	/**
	 * reached counts down when the held line is logged, and release lets the held thread go; each
	 * is one-shot, so only one line per test is ever held.
	 */
	private final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
	private Application app;
	private NotificationManager notifications;
	private File update;

	@Before
	public void startServer() {
		StubServer.start();
		StubServer.reset();
		// isRunning is static, so it is reset here in case an earlier test left it set.
		UpdateService.isRunning = false;
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The update file path that UpdateService's install intent and cache checks are compared
		// against.
		update = new File(app.getDir("apk", Context.MODE_PRIVATE), "dalrivik.apk");
	}

	@After
	public void releaseLog() {
		// Counting release down frees a thread still held after a failed assertion, and dropping
		// the stream stops later log lines from being matched.
		ShadowLog.stream = null;
		release.countDown();
		StubServer.apkChunked = StubServer.apkCut = false;
	}

	/** Holds the thread that logs a line with this text (Robolectric's "I/tag: message") until release. */
	private void holdAt(String text) {
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// Once reached is zero, later matching lines pass straight through, so only the
				// first one blocks.
				if (line.contains(text) && reached.getCount() > 0) {
					reached.countDown();
					try {
						// The 15-second limit stops a test that never releases from holding the
						// thread for good.
						release.await(15, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
			}
		};
	}

	private String progress(Notification notification) {
		// The notification's RemoteViews are inflated into a throwaway parent so progress_text can
		// be read as it would be shown.
		return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.progress_text))
				.getText().toString();
	}

	private Intent download(String url) {
		HashMap<String, String> extra = new HashMap<String, String>(Map.of("appName", "打折加油", "packageName", "com.dalrivik.oil"));
		// A null url leaves apkUrl out, which exercises the service's refusal of incomplete
		// extras.
		if (url != null) {
			extra.put("apkUrl", url);
		}
		return new Intent(app, DownloadService.class).putExtra("extraInfo", extra);
	}

	/** The file that the next started activity asks the system to install. */
	private File installed() {
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		return new File(install.getData().getPath());
	}

	@Test
	public void aboutDownloadShowsProgressThenAsksToInstallAndStops() throws Exception {
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.goOil(null);
		holdAt("download: 临时文件保存至CacheDir");
		ServiceController<DownloadService> service = Robolectric
				.buildService(DownloadService.class, shadowOf(about).getNextStartedService()).create().startCommand(0, 1);
		// Once reached, the download thread has logged its cache path and is blocked, so the
		// notification still shows 0%.
		assertTrue(reached.await(15, TimeUnit.SECONDS));
		// The notification id is the package name's hashCode.
		Notification notification = shadowOf(notifications).getNotification("com.dalrivik.oil".hashCode());
		assertEquals("0%", progress(notification));
		// The second start names the same package; the single install intent at the end shows that
		// it did not lead to another download.
		service.startCommand(0, 2); // the same package while it downloads
		release.countDown();

		Await.until(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals("100%", progress(notification));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(APK_SIZE, installed().length());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void refusesMissingExtrasAndInstallsThisHoursFileAtOnce() throws Exception {
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		service.startCommand(0, 1);
		// A null intent with the retry flag, as when the system restarts the service, must be
		// ignored without failing.
		service.get().onStartCommand(null, Service.START_FLAG_RETRY, 4); // restarted by the system
		service.withIntent(download(null)).startCommand(0, 2); // refused, so not running below

		// The cache name is the package hashCode followed by the hour in yyyyMMddhh, a 12-hour
		// field, so 14:05 gives 02. A file with this name is installed without being downloaded.
		File cached = new File(update.getParentFile(),
				"com.dalrivik.oil".hashCode() + new SimpleDateFormat("yyyyMMddhh").format(new Date()) + ".apk");
		Files.write(cached.toPath(), "cached".getBytes());
		service.withIntent(download("http://www.shop.example/Oil.apk")).startCommand(0, 3);
		assertEquals(cached, installed());
		// Six bytes, the length of "cached", so the file was not overwritten by a download.
		assertEquals(6, cached.length());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void serverErrorEndsTheDownloadAndItsNotification() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class,
				download("http://www.shop.example/missing.apk")).create().startCommand(0, 1).get();
		Await.until(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void runDownload() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class,
				download("http://www.shop.example/Oil.apk")).create().startCommand(0, 1).get();
		Await.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aDownloadCutOffLeavesNoFileNorNotificationAndTheNextDownloadsAgain() throws Exception {
		// With the APK cut short, the download neither installs nor leaves a notification, and an
		// update run afterwards installs nothing either.
		StubServer.apkCut = true;
		runDownload();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(runUpdate());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// With the cut turned off, the same download succeeds, so the failed attempt left nothing
		// behind that blocks it.
		StubServer.apkCut = false;
		runDownload();
		assertEquals(APK_SIZE, installed().length());
	}

	@Test
	public void apksSentWithoutALengthAreInstalled() throws Exception {
		// Without a Content-Length, the download must still read the whole stream to its end.
		StubServer.apkChunked = true;
		runDownload();
		assertEquals(APK_SIZE, installed().length());
		signUpdateLikeTheApp();
		runUpdate();
		assertEquals(update, installed());
		assertEquals(APK_SIZE, update.length());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	/** The test's own call: the app and the archive at update get the same signature. */
	private void signUpdateLikeTheApp() {
		// The installed package and the archive at update get the same Signature array, so
		// UpdateService's signature comparison finds them equal.
		Signature[] signatures = { new Signature(new byte[] { 1, 2, 3 }) };
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = signatures;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(update.getPath(), archive);
	}

	@Test
	public void updateButtonDownloadsWithProgressAndInstallsTheSignedApk() throws Exception {
		AzkHelper.setStringPref(app, "p_token", "token"); // signed in, with a city: BrandRemind opens nothing
		AzkHelper.setStringPref(app, Api.PREF_CITY, "上海");
		BrandRemind remind = Robolectric.buildActivity(BrandRemind.class).setup().get();
		// Drops the services BrandRemind started while being set up, so the next started service
		// is the one goUpdate asks for.
		shadowOf(app).clearStartedServices();
		remind.goUpdate(null);
		signUpdateLikeTheApp();
		holdAt("update: 安装文件保存至CacheDir");
		ServiceController<UpdateService> service = Robolectric
				.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(reached.await(15, TimeUnit.SECONDS));
		// The flag is set while the update thread is held mid-download.
		assertTrue(UpdateService.isRunning);
		Notification notification = shadowOf(notifications).getNotification(R.id.app_notification_update);
		assertEquals("0%", progress(notification));
		// A second tap during the update starts no service and only shows a toast.
		remind.goUpdate(null);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("正在下载更新...", ShadowToast.getTextOfLatestToast());
		release.countDown();

		Await.until(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals("100%", progress(notification));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(update, installed());
		assertEquals(APK_SIZE, update.length());
		service.destroy();
		// destroy clears the static flag; the next update can then start.
		assertFalse(UpdateService.isRunning);
	}

	private Intent runUpdate() throws Exception {
		UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
		Await.until(() -> shadowOf(service).isStoppedBySelf());
		// peek leaves the intent in place so installed() can still take it afterwards.
		return shadowOf(app).peekNextStartedActivity();
	}

	@Test
	public void updateInstallsOnlySignedApksAndAFreshCacheWithoutDownload() throws Exception {
		Files.write(update.toPath(), "cached".getBytes());
		assertNull(runUpdate()); // fresh but not signed like the app: downloaded, not installed
		assertEquals(APK_SIZE, update.length());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		signUpdateLikeTheApp();
		Files.write(update.toPath(), "cached".getBytes());
		// 29 minutes counts as fresh and 31 as stale, so the cache limit lies between the two.
		assertTrue(update.setLastModified(System.currentTimeMillis() - 29 * 60 * 1000));
		runUpdate();
		assertEquals(update, installed());
		assertEquals(6, update.length()); // not downloaded

		assertTrue(update.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000));
		runUpdate();
		assertEquals(update, installed());
		assertEquals(APK_SIZE, update.length()); // too old: downloaded again
	}
}
