/*
 * Caches display metrics in static fields so sizes and density can be read without an Activity.
 * setMetrics must run first: until then the numeric getters return 0, and getStatusBarHeight falls
 * to the lowest bucket, 19.
 */
package com.dalrivik.brand.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.WebSettings.ZoomDensity;

public class ScreenMetrics {  
    private static DisplayMetrics metrics=null;  
  
    private static int screenWidthPX = 0;   
  
    private static int screenHeightPX = 0;     
    
    private static int densityDpi = 0;  
    
    private static float density = 0;  
    
	public static void setMetrics(Activity context) {  
        init(context);  
        screenWidthPX = metrics.widthPixels;  
        screenHeightPX = metrics.heightPixels;  
        densityDpi = metrics.densityDpi;
        density = metrics.density;
    }  
      
    
    
    /**
     * Fills metrics only on the first call; later calls, including from getDipToPx, reuse that
     * snapshot even if the display changes.
     */
    private static void init(Activity activity){  
        if(metrics==null){  
            metrics = new DisplayMetrics();  
            WindowManager wm = activity.getWindowManager();  
            wm.getDefaultDisplay().getMetrics(metrics);  
        }  
          
    }  
  
      
    public static int getScreenWidthPX() {  
        return screenWidthPX;  
    }  
  
      
    public static int getScreenHeightPX() {  
        return screenHeightPX;  
    }  
  
    
    
    public static int getDensityDpi() {
		return densityDpi;
	}



	public static float getDensity() {
		return density;
	}



	public static DisplayMetrics getMetrics() {
		return metrics;
	}  
  
    /**
     * Below 140 dpi gives CLOSE, below 210 gives MEDIUM, and anything else FAR; e.g. 160 dpi gives
     * MEDIUM and a 25-pixel status bar.
     */
    public static ZoomDensity getZoomDensity(){
		ZoomDensity zoomDensity;
		if (densityDpi < 140) {
			zoomDensity = ZoomDensity.CLOSE;
		} else if (densityDpi < 210) {
			zoomDensity = ZoomDensity.MEDIUM;
		} else {
			zoomDensity = ZoomDensity.FAR;
		}
		return zoomDensity;
    }

    
	public static int getStatusBarHeight() {
		ZoomDensity zoomDensity=getZoomDensity();
		int statusBarHeight;
		if (zoomDensity == ZoomDensity.CLOSE) {
			statusBarHeight = 19;
		} else if (zoomDensity == ZoomDensity.MEDIUM) {
			statusBarHeight = 25;
		} else {
			statusBarHeight = 38;
		}
		return statusBarHeight;
	}

	/**
	 * Scales by the cached density, e.g. 10 dp at density 2.0 gives 20 px. It fills metrics but
	 * not the fields that setMetrics copies.
	 */
	public static float getDipToPx(float dpi, Activity activity) {
		init(activity);
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi,
				metrics);
	}

	public static boolean inited = false;  
  
}
