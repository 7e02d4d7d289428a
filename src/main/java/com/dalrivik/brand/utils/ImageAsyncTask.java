/*
 * Loads a bitmap for the string given as the first parameter in the background, optionally rounds
 * its corners, and passes the result to a Callback. Call the setters before execution, because
 * doInBackground reads pointF, isRounded and rounded, and onPreExecute runs the stored Runnable.
 */
package com.dalrivik.brand.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.dalrivik.brand.BaseAsyncTask;
import com.dalrivik.brand.R;

public class ImageAsyncTask extends BaseAsyncTask<String, Double, Bitmap> {

	private Activity activity;
	private Callback callback;
	private boolean isRounded;
	private float rounded;
	private Runnable before;
	private PointF pointF;
	
	public ImageAsyncTask(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	public void setPointF(PointF pointF) {
		this.pointF = pointF;
	}
	
	public void setPreExecute(Runnable run){
		before = run;
	}
	
	public void setRounded(){
		isRounded = true;
	}
	
	/**
	 * A radius of 0 acts like setRounded(), so the image_task_round dimension is used instead.
	 */
	public void setRounded(float floatRound){
		isRounded = true;
		rounded = floatRound;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			AzkHelper.showLog("ImageAsyncTask doInBackground");
			String imageThumb = params[0];
			if(TextUtils.isEmpty(imageThumb))
				return null;
			Resources res = activity.getResources();
			// Without a size from the caller, the image_task_x and image_task_y dimensions set the
			// target size.
			if(pointF == null)
				pointF = new PointF(res.getDimension(R.dimen.image_task_x), res
						.getDimension(R.dimen.image_task_y));
			LoadImage oLoadImage = new LoadImage(activity, pointF);
			AzkHelper.showLog("isCancelled：" + this.isCancelled());
			if (this.isCancelled()) {
				return null;
			}
			bitmap = oLoadImage.getBitmap(imageThumb);
			if (bitmap == null) {
				return null;
			}

			if (isRounded) {
				if (rounded == 0)
					rounded = res.getDimension(R.dimen.image_task_round);
				bitmap = oLoadImage.getRoundedCornerBitmap(bitmap, rounded);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {

		AzkHelper.showLog("ImageAsyncTask onPostExecute");
		// bitmap is null after an empty string, cancellation, a failed load or any exception, so
		// handleResult must accept null.
		callback.handleResult(bitmap);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(before != null)
			before.run();
	}
	
	
	public interface Callback {
		public void handleResult(Bitmap bitmap);
	}

}
