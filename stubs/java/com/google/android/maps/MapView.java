/* Stand-in for the map renderer (outside code not served by Maven Central): no map tiles; draws a plain background,
 * a pin at the centre and the centre's coordinates. */
package com.google.android.maps;

import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final MapController mController = new MapController(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	/**
	 * Any Context is accepted, unlike the Maps library, whose MapView must be created inside a
	 * MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		canvas.drawColor(0xFFF2EFE6);
		mPaint.setColor(0xFFE53935);
		canvas.drawCircle(x, y, 10 * density, mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(14 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(String.format(Locale.US, "%.6f, %.6f",
				mCenter.getLatitudeE6() / 1E6, mCenter.getLongitudeE6() / 1E6), x, y + 30 * density, mPaint);
	}
}
