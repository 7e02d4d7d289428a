/* Stand-in for the lazylist image loader (outside code not served by Maven Central): loads images over HTTP
 * on one background thread, keeps them in a MemoryCache and a file cache, and shows them on the UI thread. */
package com.fedorvlasov.lazylist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

public class ImageLoader {
	private static final String TAG = "ImageLoader";

	private final MemoryCache memoryCache = new MemoryCache();
	private final File cacheDir;
	private final LinkedList<Job> queue = new LinkedList<Job>();
	private final Thread worker;

	private static class Job {
		final String url;
		final Activity activity;
		final ImageView imageView;

		Job(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "lazylist");
		cacheDir.mkdirs();
		worker = new Thread("ImageLoader") {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Job job;
						synchronized (queue) {
							while (queue.isEmpty()) {
								queue.wait();
							}
							job = queue.removeFirst();
						}
						load(job);
					}
				} catch (InterruptedException e) {
					// stopThread() ends the worker.
				}
			}
		};
		worker.setPriority(Thread.NORM_PRIORITY - 1);
	}

	/**
	 * Shows the image at url in imageView: at once when cached in memory, else after a load on the
	 * worker thread, and only if the view's tag still equals url then.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The view is left empty while loading, unlike the lazylist loader, which shows a
		// placeholder image there.
		imageView.setImageDrawable(null);
		if (url == null) {
			return;
		}
		synchronized (queue) {
			// A recycled view wants only its newest image.
			for (Iterator<Job> it = queue.iterator(); it.hasNext();) {
				if (it.next().imageView == imageView) {
					it.remove();
				}
			}
			queue.addLast(new Job(url, activity, imageView));
			queue.notifyAll();
		}
		if (worker.getState() == Thread.State.NEW) {
			worker.start();
		}
	}

	/** Ends the worker thread; queued loads are dropped. */
	public void stopThread() {
		worker.interrupt();
	}

	private void load(final Job job) {
		final Bitmap bitmap = getBitmap(job.url);
		if (bitmap == null) {
			return;
		}
		memoryCache.put(job.url, bitmap);
		job.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (job.url.equals(job.imageView.getTag())) {
					job.imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/** From the file cache, else downloaded into it; null on failure. */
	private Bitmap getBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (file.exists()) {
				Bitmap bitmap = decode(new FileInputStream(file));
				if (bitmap != null) {
					return bitmap;
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			byte[] data;
			try {
				data = readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
			// Bitmaps are decoded at full size, whether from the file cache or after download,
			// unlike the lazylist loader, which samples them down to a small required size first.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "load " + url + ": " + e);
			return null;
		}
	}

	/** Decodes from memory: decodeFile needs java.io opened to Robolectric's native graphics. */
	private static Bitmap decode(InputStream in) throws IOException {
		byte[] data = readAll(in);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
