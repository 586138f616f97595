package com.cyreno.sfl.common;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.CharacterStyle;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Shared {
	private static final String TAG = "SFL.Shared";

	/**
	 * These constants are derived in order, so each one depends on those above it. For example, a
	 * day is 86,400,000 ms.
	 */
	public static long MILLIS_IN_A_SECOND = 1000;
	public static long MILLIS_IN_A_MINUTE = 60 * Shared.MILLIS_IN_A_SECOND;
	public static long MILLIS_IN_A_HOUR = 60 * Shared.MILLIS_IN_A_MINUTE;
	public static long MILLIS_IN_A_DAY = 24 * Shared.MILLIS_IN_A_HOUR;
	public static long MILLIS_IN_A_WEEK = 7 * Shared.MILLIS_IN_A_DAY;

	private static final int IMMERSIVE_MODE_MIN_API_LEVEL = 19;
	private static final int IMMERSIVE_MODE_KINDLE_NOT_AUTOMATIC_LEVEL = 21;
	/**
	 * Layout-stable, hide-navigation, fullscreen and immersive-sticky together. Apps use this set
	 * to keep content drawn under bars that are hidden.
	 */
	private static final int IMMERSIVE_MODE_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private static final int IMMERSIVE_RETRY_TIMES = 4;
	private static final int IMMERSIVE_RETRY_DELAY = 250;

	public static int clamp(int x, int min, int max) { return Math.max(Math.min(max,x), min); }
	public static float clamp(float x, float min, float max) { return Math.max(Math.min(max,x), min); }

	/**
	 * Rounded, not cut off. lerp(0, 10, 0.25f) gives 3 from 2.5. t is not clamped, so values
	 * outside [0, 1] extrapolate.
	 */
	public static long lerp(long a, long b, float t) { return Math.round(a + (b-a)*t); }
	public static int lerp(int a, int b, float t) { return Math.round(a + (b-a)*t); }
	public static float lerp(float a, float b, float t) { return a + t*(b-a); }

	/**
	 * This is the inverse of lerp. If a equals b, the division is by zero and gives Infinity or
	 * NaN.
	 */
	public static float unlerp(float a, float b, float x) { return (x-a) / (b-a); }

	public static int colorLerp(int colorA, int colorB, float t) {
		// Each channel, alpha included, is blended on its own. Halfway from 0xFF000000 to
		// 0xFFFFFFFF gives 0xFF808080.
		int a = lerp(Color.alpha(colorA), Color.alpha(colorB), t);
		int r = lerp(Color.red(colorA), Color.red(colorB), t);
		int g = lerp(Color.green(colorA), Color.green(colorB), t);
		int b = lerp(Color.blue(colorA), Color.blue(colorB), t);

		return Color.argb(a, r, g, b);
	}
	
	public static Point getPointTangentToMidPoint(int x1, int y1, int x2, int y2, float distFromMidPoint) {
		// The midpoint uses integer division, so it rounds toward the first point. The offset is
		// taken perpendicular to the segment.
		int midX = x1 + (x2-x1)/2;
		int midY = y1 + (y2-y1)/2;
		
		// Direction perpendicular to the line between the end points
		int dx = -(y2-y1);
		int dy = x2-x1;
		float length = Shared.getLineLength(0, 0, dx, dy);
		
		// Scale the direction so that its length equals distFromMidPoint
		dx = Math.round(dx/length * distFromMidPoint);
		dy = Math.round(dy/length * distFromMidPoint);
		return new Point(midX+dx, midY+dy);
	}
	
	public static float getLineLength(int x1, int y1, int x2, int y2) {
		return (float) Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
	}
	
	public static float getLineLength(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
	}
	
	private static Float cachedDisplayDensity = null;
	public static float convertDpToPixel(float dp) {
	 	return dp * getDisplayDensity();
	}

	public static float convertPixelToDp(float px){
        return px / getDisplayDensity();    
	}

    /**
     * Returns an array containing the weekday names, starting with the first day of the week of the current locale
     * 
     * @param shortVersion A boolean which determines whether the short or long version of the 
     * weekday name is used
     * 
     * @return An array containing the weekday names
     */
	public static String[] getWeekdayNames(boolean shortVersion) {
    	String[] names;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(shortVersion ? "EEE" : "EEEE");

			names = new String[7];
			
	    	// Names start at the locale's first weekday, for example Monday in many European
	    	// locales.
	    	int dayOfWeek = sdf.getCalendar().getFirstDayOfWeek();
	    	for (int i=0; i<names.length; i++) {
	    		sdf.getCalendar().set(Calendar.DAY_OF_WEEK, dayOfWeek++);
	    		names[i] = sdf.format(sdf.getCalendar().getTime());
	    	}
		}
		catch (Throwable t) {
			// fall back to three-letter English weekday names if we run into an error
			names = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		}		
    	return names;
    }

	public static String getMonthName(int monthIndex, boolean shortVersion) {
		String monthName;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(shortVersion ? "MMM" : "MMMM");
			// Only the month matters here. The year and day just make a valid date.
			monthName = sdf.format(getCalendarFromDate(0, monthIndex, 1).getTime());
		}
		catch (Throwable t) {
			String[] months = new String[] {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
			// Out-of-range indices throw here and are not caught.
			monthName = months[monthIndex];
			if (shortVersion) {
				monthName = monthName.substring(0, 3);
			}
		}
		return monthName;
	}

	
	public static Calendar getCalendarFromDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static Calendar getCalendarFromDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() resets the time fields, so the result is midnight on that day with no leftover
		// time of day.
		c.clear();
		c.set(year, month, day);
		
		return c;
	}

	public static int getNumDaysInMonth(int year, int month) {
		return getCalendarFromDate(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	public static int getFirstDayOfWeek() {
    	return Calendar.getInstance().getFirstDayOfWeek();
	}
	
	public static int getFirstDayOfWeekOfMonth(int year, int month) {
		Calendar c = getCalendarFromDate(year, month, 1);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	public static String getTimeOfDayString(int hour, int minute) {
		String timeOfDayString;
		
		try {
			DateFormat df = new SimpleDateFormat("h:mm a");
			// The month is 0-based, so 1 is February. Only the hour and minute are used.
			Calendar cal = new GregorianCalendar(2000, 1, 1, hour, minute);
			timeOfDayString = df.format(cal.getTime());
		}
		catch (Throwable t) {
			timeOfDayString = String.format("%d:%02d", hour, minute);
		}
		
		return timeOfDayString;
	}

	public static String getTimeOfDay24HourString(int hour, int minute) {
		String timeOfDayString;
		
		try {
			DateFormat df = new SimpleDateFormat("H:mm");
			Calendar cal = new GregorianCalendar(2000, 1, 1, hour, minute);
			timeOfDayString = df.format(cal.getTime());
		}
		catch (Throwable t) {
			timeOfDayString = String.format("%d:%02d", hour, minute);
		}
		
		return timeOfDayString;
	}

	public static long getMillisAtTimeTomorrow(int hour, int minute) {
		return getMillisAtTimeNextDay(hour, minute, System.currentTimeMillis());
	}
	
	public static long getMillisAtTimeNextDay(int hour, int minute, long millisCurrentDay) {
		long millisNextDay;
		
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millisCurrentDay);
			c.add(Calendar.DATE, 1);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		
			millisNextDay = c.getTimeInMillis();
		}
		catch (Throwable t) {
			// Fallback: exactly 24 hours from now, ignoring the hour and minute that were asked
			// for.
			millisNextDay = System.currentTimeMillis() + 24*60*60*1000;
		}
		
		return millisNextDay;

	}
	
	public static void insetRectByPercent(Rect rect, float percent) {
		// The percent is the share of the total size removed, split between both sides. A 100-wide
		// rect at 0.2 loses 10 on each side.
		int xInset = (int) (rect.width()*percent/2);
		int yInset = (int) (rect.height()*percent/2);
	    rect.left += xInset;
	    rect.right -= xInset;
	    rect.top += yInset;
	    rect.bottom -= yInset;		
	}
	
	/** Obtain text from an input stream with a given cutoff size, when total # of bytes read > cutoffSize refuse to continue reading byte stream
	 * Convert the byte array obtained from the input stream into a string
	 * @param in The InputStream whose text we want to read
	 * @param cutOffSize The max # of bytes we will read from the input stream (if we exceed this # we won't finish reading)
	 * @return A string containing the text from the InputStream, returns null on error
	 */
	public static String inputStreamToString(InputStream in, int cutOffSize){
        try {
            StringBuilder sb = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(in);
            char[] buff = new char[1024];
            int rslt;
            do {
                rslt = reader.read(buff,0,buff.length);
                if (rslt != -1) {
                    String str = new String(buff,0,rslt);
                    sb.append(str);
                }

                // see if we're blatantly exceeding the size we're expecting
                if (!(rslt != -1 && sb.length() < cutOffSize)) {
                    break;
                }
            } while(true);

            // A result whose length reaches cutOffSize is treated as too large and gives null.
            // Only text strictly shorter than the limit is returned.
            if(sb.length() < cutOffSize){
                return sb.toString();
            }
            else{
                Log.e(TAG, "XML Response reached the cut-off size of " + cutOffSize);
            }

        } catch (Throwable t) {
            Log.e(TAG, "Exception : " + t.toString());
        }
        
        return null;

    }
	
	/** Return an interpolator that eases in and out from 0 to 1 until pauseAtTime, then returns 0 for the remaining duration of the animation. */
	public static Interpolator getEaseInOutAndPauseInterpolator(final float pauseAtTime) {
		return new Interpolator() {
			public float getInterpolation(float input) {
				if (input < pauseAtTime) {
					// A half-cosine from 0 to 1. At input 0, cos(PI) = -1 gives 0. At pauseAtTime,
					// cos(2*PI) = 1 gives 1. With pauseAtTime 0.5 and input 0.25 the value is 0.5.
					// After pauseAtTime the output drops to 0.
					return (float) (0.5f + Math.cos(Math.PI*(1 + input/pauseAtTime))/2);
				}
				else {
					return 0;
				}
			}
		};
	}

	public static int getDrawableIDBestForSize(Context context, String drawableBaseName, int[] drawableSizes, int size) {
		return getDrawableID(context, drawableBaseName + Shared.getBestSizeForDrawable(drawableSizes, size));
	}
	
	/** If size is in between 2 drawableSizes, returns the loweset number larger than size, if size is bigger than any drawableSize, the highest drawable size will be used */
	public static int getBestSizeForDrawable(int[] drawableSizes, int size) {
		// Sizes are expected in ascending order. The last entry is the default and is never tested
		// in the loop. For {32, 64, 128}, size 50 gives 64 and size 200 gives 128.
		int bestSize = drawableSizes[drawableSizes.length-1];
		for (int i=0; i<drawableSizes.length-1; i++) {
			if (size <= drawableSizes[i]) {
				bestSize = drawableSizes[i];
				break;
			}
		}
		return bestSize;
	}

	/** Gets the int id of the drawable from its name 
	 * 
	 * @param context The context whose drawable resources we want to search through
	 * @param drawableName The name of the drawable
	 * 
	 * @return The int value drawable id, 0 on failure
	 */
	public static int getDrawableID(Context context, String drawableName) {
		int drawableID;
		
		try {
			// Looks the name up under the "drawable/" type in this app's package. An unknown name
			// gives 0.
			drawableID = context.getResources().getIdentifier("drawable/" + drawableName, null, context.getPackageName()); 
		}
		catch (Throwable t) {
			drawableID = 0;
			Log.i(TAG, "Exception", t);
		}

		return drawableID;
	}
	
	public static Drawable getDrawableFromResourceName(Context context, String resourceName) {
		return getDrawableFromID(context, getDrawableID(context, resourceName));
	}
	
	public static Drawable getDrawableFromID(Context context, int id) {
		try {
			// A resource ID of 0 or below is treated as not found, and the result is null.
			if (id > 0) {
				return context.getResources().getDrawable(id);
			}
		}
		catch (Throwable t) {}
		return null;
	}
	
	public static Drawable getDrawableResampleIfNeeded(Context context, int id, int widthAtNoResample, int heightAtNoResample, int actualWidth, int actualHeight) {
		int sample = 1;
		// Halve the reference size while the target still fits in half of it, doubling the sample
		// each time. For a 512x512 reference and a 100x100 target, the loop stops at sample 4, a
		// 128x128 decode.
		while (widthAtNoResample >= 1 && heightAtNoResample >= 1 && actualWidth <= widthAtNoResample/2 && actualHeight <= heightAtNoResample/2) {
			widthAtNoResample /= 2;
			heightAtNoResample /= 2;
			sample *= 2;
		}
		if (sample == 1) {
			return getDrawableFromID(context, id);
		}
		else {
			// inSampleSize reduces the decode by that factor on each side, so sample 4 decodes
			// about 1/16 of the pixels.
			return getDrawableResampled(context, id, sample);
		}
	}
	
	public static Drawable getDrawableResampled(Context context, int id, int sample) {
		BitmapDrawable resampledDrawable = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			resampledDrawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), id, o));
		}
		catch (Throwable t) {}
		return resampledDrawable;
	}
	
	public static Bitmap getBitmapFromID(int id, int width, int height) {
		return getBitmapFromDrawable(getDrawableFromID(SFLApp.getContext(), id), width, height);
	}

	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		return getBitmapFromDrawable(drawable, -1, -1);
	}
	
	public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
		Bitmap bitmapCopy = null;
		
		try {
			// A size that is zero or below is taken from the intrinsic size. With one side given,
			// the other keeps the aspect ratio. For an intrinsic 200x100 and height 50, width
			// becomes 100. A drawable with no intrinsic size, where the value is -1 or 0, will
			// throw or fail here and gives null.
			if (width <= 0 && height <= 0) {
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
			}
			else if (width <= 0) {
				width = drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight();
			}
			else if (height <= 0) {
				height = drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth();
			}
			
			bitmapCopy = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			renderDrawableIntoBitmap(drawable, bitmapCopy, width, height);
			
		}
		catch (Throwable t) {
			Log.i(TAG, "getBitmapFromDrawable", t);
		}
		
		return bitmapCopy;
	}
	
	public static void renderDrawableIntoBitmap(Drawable d, Bitmap bitmap, int width, int height) {
		try {
			// The caller's bounds are put back after drawing, so a drawable that is on screen
			// keeps its layout.
			Rect oldBounds = d.copyBounds();
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, width, height);
			d.draw(canvas);
			d.setBounds(oldBounds);
		}
		catch (Throwable t) {
			Log.i(TAG, "renderDrawableIntoBitmap", t);
		}
	}
	
    /**
     * Set the drawables for view state changes (default, pressed, disabled)
     */
    public static void setViewStateDrawables(View view, Drawable defaultDrawable, Drawable pressedDrawable) {
    	setViewStateDrawables(view, defaultDrawable, pressedDrawable, null);
    }

    /**
     * Set the drawables for view state changes (default, pressed, disabled)
     */
    public static void setViewStateDrawables(View view, Drawable defaultDrawable, Drawable pressedDrawable, Drawable disabledDrawable) {
    	StateListDrawable drawables = new StateListDrawable();
    	
    	// The disabled state is only added when a drawable for it is given.
    	if (disabledDrawable != null) {
    		drawables.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
    	}
    	drawables.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
    	drawables.addState(new int[] {}, defaultDrawable);
    	
    	view.setBackgroundDrawable(drawables);
    }
    
    /** Returns a copy of a color, with a different alpha component.
	 * @param origColor The color whose color components (minus the alpha component) will be used for the color being returned
	 * @param newAlpha The new alpha component that we want to use for origColor
	 * @return A copy of origColor with its new color component set to newAlpha
	 */
	public static int getColorWithAlpha(int origColor, int newAlpha) {
		return Color.argb(newAlpha, Color.red(origColor), Color.green(origColor), Color.blue(origColor));
	}

	/**
	 * Set margins for a view in pixel units
	 * Set any margin to a negative value to not make any changes to that side
	 * @param view The view whose margins we're changing, does nothing if we can't cast the layout params to MarginLayoutParams
	 * @param leftPX The new left margin
	 * @param rightPX The new right margin
	 * @param topPX The new top margin
	 * @param bottomPX The new bottom margin
	 */
	public static void setViewMargins(View view, int topPX, int bottomPX, int leftPX, int rightPX) {
		if (view != null) {
			try {
				// If the view's params are not margin params, the cast throws and nothing changes.
				// A negative value leaves that side as it was.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				
				if (topPX >= 0) {
					lp.topMargin = topPX;
				}
				if (bottomPX >= 0) {
					lp.bottomMargin = bottomPX;
				}
				if (leftPX >= 0) {
					lp.leftMargin = leftPX;
				}
				if (rightPX >= 0) {
					lp.rightMargin = rightPX;
				}

				view.setLayoutParams(lp);
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * Return a bitmap created from a drawable
	 * 
	 * @param context The context to use to get the resources
	 * @param drawableID The resource id of the drawable to get the bitmap from
	 * @return The decoded bitmap, or null on failure
	 */
	public static Bitmap bitmapFromDrawable(Context context, int drawableID) {
		Bitmap bitmap = null;
		
		try {
			bitmap = BitmapFactory.decodeResource(context.getResources(), drawableID);
		}
		catch (Throwable t) {}
		
		return bitmap;
	}

    public static boolean isAmazonKindle() {
		// The model check ignores case and uses Locale.US, so it gives the same result in every
		// device locale.
		return Build.MANUFACTURER.equalsIgnoreCase("amazon") && 
				(Build.MODEL.toLowerCase(Locale.US).startsWith("kf") || Build.MODEL.toLowerCase(Locale.US).contains("kindle"));
	}
    
    /** Puts a list of numbers in SharedPreferences.Editor as a String in the format "# # # #" for example "0 56 98 3" */
	public static void putNumberListIntoSharedPrefs(SharedPreferences.Editor prefs, String listKey, List<? extends Number> list) {
    	try {
    		StringBuilder sb = new StringBuilder();
    		// Each number is followed by a space, for example "0 56 98 3 ". The readers skip the
    		// empty piece this leaves.
    		for (Number i: list) {
    			sb.append(i);
    			sb.append(" ");
    		}
    		prefs.putString(listKey, sb.toString());
    	}
    	catch (Throwable t) {}
    }

    public static List<Integer> getListOfIntegersFromSharedPrefs(SharedPreferences prefs, String listKey) {
    	List<Integer> list = new ArrayList<Integer>();
    	
    	try {
	    	String listString = prefs.getString(listKey, null);
			// A missing key makes listString null. The exception is caught and an empty list is
			// returned. Pieces that do not parse are skipped one by one rather than ending the
			// read.
			String scoresStringArray[] = listString.split(" ");
			for (String s : scoresStringArray) {
				try {
					list.add(Integer.parseInt(s));
				}
				catch (NumberFormatException e) {}
			}
    	}
    	catch (Throwable t) {}
    	
    	return list;
    }

    public static List<Long> getListOfLongsFromSharedPrefs(SharedPreferences prefs, String listKey) {
    	List<Long> list = new ArrayList<Long>();
    	
    	try {
	    	String listString = prefs.getString(listKey, null);
			// Same format as the integer list. A missing key gives an empty list, and pieces that
			// do not parse are dropped.
			String scoresStringArray[] = listString.split(" ");
			for (String s : scoresStringArray) {
				try {
					list.add(Long.parseLong(s));
				}
				catch (NumberFormatException e) {}
			}
    	}
    	catch (Throwable t) {}
    	
    	return list;
    }
    
    public static DisplayMetrics getDisplayMetrics() {
        // If no main activity is available, the metrics stay at their zero defaults. Callers get
        // widths, heights and density of 0, not null.
        DisplayMetrics metrics = new DisplayMetrics();

        try {
            Activity currActivity = SFLApp.getMainActivity();
            Display display = currActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
        }
        catch (Throwable t) {}

        return metrics;
    }
    
    public static float getDisplayDensity() {
    	// The density is read once and kept for the life of the process. Whatever the first call
    	// returns is used from then on.
    	if (cachedDisplayDensity == null) {
    		cachedDisplayDensity = getDisplayMetrics().density;
    	}
    	return cachedDisplayDensity;
    }
    
    public static boolean isPortrait() {
    	DisplayMetrics metrics = getDisplayMetrics();
    	// metrics is never null here. If the lookup failed, both sizes are 0 and this returns
    	// false.
    	return metrics == null || metrics.widthPixels < metrics.heightPixels;
    }

    /** Creates a matrix that can be applied to an image that will scale it to fill (maintaining its aspect ratio) the smallest possible area of the destination width and height.  
     * When the rectangles of the source width and height don't match up exactly with the destination width and height, cropping will optionally
     * occur to keep the matrix from pushing the area of the image beyond that desired area. */
    public static Matrix getCropToFitMatrix(float srcWidth, float srcHeight, float destWidth, float destHeight, CropToFitHorizontal horizCrop, CropToFitVertical vertCrop) {
    	Matrix m;
    	// Any size of zero or below gives the identity matrix.
    	if (srcWidth <= 0 || srcHeight <= 0 || destWidth <= 0 || destHeight <= 0) {
    		m = new Matrix();
    	}
    	else {
    		float scaleX = destWidth/srcWidth;
    		float scaleY = destHeight/srcHeight;
    		
    		// Will scale so that the image will fill the smallest desired rectangular area
    		float scale = Math.max(scaleX, scaleY);

    		float transFactorX = 0;
    		switch (horizCrop) {
    		case LEFT:
    			transFactorX = 0;
    			break;
    		case CENTER:
    			transFactorX = 0.5f;
    			break;
    		case RIGHT:
    			transFactorX = 1;
    			break;
    		}
    		float transFactorY = 0;
    		switch (vertCrop) {
    		case TOP:
    			transFactorY = 0;
    			break;
    		case CENTER:
    			transFactorY = 0.5f;
    			break;
    		case BOTTOM:
    			transFactorY = 1;
    			break;
    		}
    		// A factor of 0, 0.5 or 1 keeps the left, middle or right part of the overflow. In the
    		// 400x200 example with CENTER, x moves by 0.5*(200-400) = -100.
    		float translateX = Math.round(transFactorX*(destWidth - scale*srcWidth));
    		float translateY = Math.round(transFactorY*(destHeight - scale*srcHeight));

    		m = new Matrix();
    		m.setScale(scale, scale);
    		m.postTranslate(translateX, translateY);
   		}
   		return m;
    }

    public static enum CropToFitHorizontal {LEFT, CENTER, RIGHT}
    public static enum CropToFitVertical {TOP, CENTER, BOTTOM}
    
    private static final float SHRINK_TEXT_SCALE_RATE = 0.95f;
    private static final float SHRINK_TEXT_MIN_SIZE_DEFAULT = 8;

    public static void shrinkTextToFit(int units, float textSize, float maxWidth, TextView... textViews) {
    	shrinkTextToFit(units, SHRINK_TEXT_MIN_SIZE_DEFAULT, textSize, maxWidth, textViews);
    }
    
    public static float shrinkTextToFit(int units, float textSize, float maxWidth, CharSequence... text) {
    	return shrinkTextToFit(units, SHRINK_TEXT_MIN_SIZE_DEFAULT, textSize, maxWidth, text);
    }
    
    public static void shrinkTextToFit(int units, float minTextSize, float textSize, float maxWidth, TextView... textViews) {
       	try {
	       	CharSequence[] text = new CharSequence[textViews.length];
	       	for (int i=0; i<textViews.length; i++) {
	       		if (textViews[i] != null) {
	       			text[i] = textViews[i].getText();
	       		}
	       	}
	       	float shrunkTextSize = shrinkTextToFit(units, minTextSize, textSize, maxWidth, text);
	       	for (TextView textView : textViews) {
	       		if (textView != null) {
	       			textView.setTextSize(units, shrunkTextSize);
	       		}
	       	}
       	}
       	catch (Throwable t) {
       		Log.i(TAG, "shrinkTextToFit()", t);
       	}
	}
    
    /** Shrinks the text size until the widest text fits maxWidth; stops at the first size not above minTextSize. */
    public static float shrinkTextToFit(int desiredUnits, float minTextSize, float textSize, float maxWidth, CharSequence... text) {
       	try {
      		Paint paint = new Paint();
       		Rect textBounds = new Rect();
            float workingSize = textSize;
            // Sizes in dp are turned into pixels for measuring. The size returned stays in the
            // caller's units.
            Float displayDensity = (desiredUnits == TypedValue.COMPLEX_UNIT_DIP) ? getDisplayDensity() : 1;
            // Each step multiplies by 0.95. For example 20 becomes 19, then 18.05. If nothing
            // fits, the first size at or below minTextSize is returned even if it is still too
            // wide.
            for (; workingSize > minTextSize; workingSize *= SHRINK_TEXT_SCALE_RATE) {
            	paint.setTextSize(workingSize*displayDensity);
            	int textWidth = 0;
            	for (CharSequence t : text) {
            		if (t != null) {
            			paint.getTextBounds(t.toString(), 0, t.length(), textBounds);
            			// textBounds.right is used as the width of each string. The widest
            			// non-null string decides the size, so all views end up with one common
            			// size.
            			textWidth = Math.max(textWidth, textBounds.right);
            		}
            	}
            	if (textWidth <= maxWidth) {
            		return workingSize;
            	}
            }
 	       	return workingSize;
       	}
       	catch (Throwable t) {
       		Log.i(TAG, "shrinkTextToFit()", t);
       		return textSize;
       	}
	}
    
    public static boolean shrinkTextToFitVertically(TextView text) {
    	boolean shrunk = false;
    	try {
    		float textSize = text.getTextSize();
    		// The height limit comes from the layout params. With WRAP_CONTENT or MATCH_PARENT the
    		// value is negative, so any measured height exceeds it and shrinking runs down to the
    		// minimum.
    		int maxHeight = text.getLayoutParams().height;

    		// getTextSize() is in pixels, so the 8 minimum is compared in pixels here, and sizes
    		// are set back with COMPLEX_UNIT_PX.
    		while (textSize > SHRINK_TEXT_MIN_SIZE_DEFAULT && getTextViewHeight(text) > maxHeight) {
    			textSize *= SHRINK_TEXT_SCALE_RATE;
    			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    			shrunk = true;
    		}
    	}
    	catch (Throwable t) {
    		Log.i(TAG, "shrinkTextToFitVertically()", t);
    	}
    	return shrunk;
    }
    
	public static Rect getTextBounds(int desiredUnits, float textSize, CharSequence text) {
		Rect textBounds;
		
		if (text == null) {
			textBounds = new Rect();
		}
		else {
			Paint paint = new Paint();
			textBounds = new Rect();
			float displayDensity = (desiredUnits == TypedValue.COMPLEX_UNIT_DIP) ? getDisplayDensity() : 1;
			paint.setTextSize(textSize*displayDensity);
			paint.getTextBounds(text.toString(), 0, text.length(), textBounds);
		}
		
		return textBounds;
	}
	
	public static int getTextViewHeight(TextView textView) {
		return getTextViewHeight(textView, 1, 0, true);
	}

	public static int getTextViewHeight(TextView textView, float multiplicativeSpacing, float extraSpacing, boolean includeFontPadding) {
		int height = 0;
		try{
			// Measured at the layout-params width. A negative width, such as WRAP_CONTENT, makes
			// StaticLayout throw, and the result is 0.
			StaticLayout staticlayout = new StaticLayout(textView.getText(), textView.getPaint(), textView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, multiplicativeSpacing, extraSpacing, includeFontPadding);
			height = staticlayout.getHeight();
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}
		return height;
	}

	public static SpannableString replaceSubStringWithImage(String textWithoutSpannables, String substring, int drawableID, int height) {
		return replaceSubStringWithImage(new SpannableString(textWithoutSpannables), textWithoutSpannables, substring, getDrawableFromID(SFLApp.getContext(), drawableID), height);
	}
	
	public static SpannableString replaceSubStringWithImage(String textWithoutSpannables, String substring, Drawable d, int height) {
		return replaceSubStringWithImage(new SpannableString(textWithoutSpannables), textWithoutSpannables, substring, d, height);
	}
	
	public static SpannableString replaceSubStringWithImage(SpannableString text, String textWithoutSpannables, String substring, int drawableID, int height) {
		return replaceSubStringWithImage(text, textWithoutSpannables, substring, getDrawableFromID(SFLApp.getContext(), drawableID), height); 
	}
	
	/** Adds an image in place of a string name
	 * 
	 * @param text The SpannableString to format
	 * @param textWithoutSpannables The String version of text (used for searching for substring)
	 * @param textToReplace The substring whose characters we would like to replace with an image
	 * @param d The image we'll replace the string with
	 * @param height The desired height of the image we'll replace the string with
	 * 
	 * @return The SpannableString version of text with an image in the specified textToReplace representations
	 */
	public static SpannableString replaceSubStringWithImage(SpannableString text, String textWithoutSpannables, String textToReplace, Drawable d, int height) {
		try {
	    	// Matches are found in the plain string while spans are set on text. Both must have
	    	// the same characters at the same indices.
	    	int index = textWithoutSpannables.indexOf(textToReplace);
	    	while (index >= 0) {
	    		text = addImageToSpannableString(index, index + textToReplace.length(), d, height, text);
		    	// The search restarts after the end of the match, so matches never overlap. An
		    	// empty textToReplace would repeat the same index with no end.
		    	index = textWithoutSpannables.indexOf(textToReplace, index + textToReplace.length());
	    	}
		}
		catch (Throwable t) {
			Log.i(TAG, "replaceSubStringWithImage()", t);
		}
		return text;
	}

	public static SpannableString replaceMultipleSubStringsWithImages(String textWithoutSpannables, String[] textToReplace, int[] drawableIDsToReplaceText, int height) {
    	return replaceMultipleSubStringsWithImages(new SpannableString(textWithoutSpannables), textWithoutSpannables, textToReplace, drawableIDsToReplaceText, height);
	}
	
	public static SpannableString replaceMultipleSubStringsWithImages(SpannableString text, String textWithoutSpannables, String[] textToReplace, int[] drawableIDsToReplaceText, int desiredHeight) {
		try {
	        // The two arrays are paired by index. If their lengths differ, text is returned
	        // unchanged.
	        if (textToReplace.length == drawableIDsToReplaceText.length) {
		        for (int i=0; i<textToReplace.length; i++) {
		        	text = replaceSubStringWithImage(text, textWithoutSpannables, textToReplace[i], drawableIDsToReplaceText[i], desiredHeight);
		        }
	        }
		}
		catch (Throwable t) {
			Log.i(TAG, "replaceMultipleSubStringsWithImages()", t);
		}
		return text;
	}
	
	/** Adds an image in place of the characters between start and end
	 * 
	 * @param start The index of the first character to replace
	 * @param end The index after the last character to replace
	 * @param d The image we'll replace the characters with
	 * @param desiredHeight The desired height (and width) of the image
	 * @param myText The SpannableString to format
	 * 
	 * @return myText with the image span set on it
	 */
	public static SpannableString addImageToSpannableString(int start, int end, Drawable d, int desiredHeight, SpannableString myText) {
		try {
            // The image is square, with its width set to the height, and sits on the text
            // baseline.
            d.setBounds(0, 0, desiredHeight, desiredHeight);
            ImageSpan is = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);

	        myText.setSpan(is, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		catch (Throwable t) {
			Log.i(TAG, "addImageToSpannableString()", t);
		}
		
		return myText;
	}
	
    /** Create a spannable string, with a substring being styled differently (using "spannables") */
    public static SpannableString createSpannableString(String text, String substring, CharacterStyle style){
        return createSpannableString(text, text, substring, style);
    }

    public static SpannableString createSpannableString(CharSequence fullText, String plainText, String substring, CharacterStyle style){
    	SpannableString spannableString;
    	if (fullText == null || plainText == null || substring == null || style == null) {
        	spannableString = new SpannableString("");
    	}
    	else {
	    	// get all the indices into the string where we can find occurrences of the substring
	    	List<Integer> indices = new ArrayList<Integer>();
	    	// The indices are stored as start,end pairs in a flat list. This is the layout the
	    	// next overload reads.
	    	for (int index=plainText.indexOf(substring); index>=0; index=plainText.indexOf(substring, index+substring.length())) {
	    		indices.add(index);
	    		indices.add(index + substring.length());
	    	}
	    	
	    	spannableString = createSpannableString(fullText, style, indices);
    	}

    	return spannableString;
    }
    
    public static SpannableString createSpannableString(CharSequence fullText, CharacterStyle style, List<Integer> startEndIndices){
        SpannableString spannableString;
        // An odd-sized list cannot be split into pairs, so the result is empty text.
        if (fullText == null || style == null || startEndIndices == null || startEndIndices.size() % 2 != 0) {
            spannableString = new SpannableString("");
        }
        else {
        	spannableString = new SpannableString(fullText);
            for (int i=0; i<startEndIndices.size(); i+=2) {
            	int startIndex = startEndIndices.get(i);
            	int endIndex = startEndIndices.get(i+1);
            	
            	// Pairs that are out of range or empty are skipped without error. Each span gets
            	// its own wrapped style, so one style object can be reused.
            	if (startIndex >= 0 && endIndex >= 0 && startIndex < fullText.length() && endIndex <= fullText.length() && startIndex < endIndex) {
		            spannableString.setSpan(CharacterStyle.wrap(style), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            	}
            }
        }
        return spannableString;
    }

    public static Rect updatePopupWindow(PopupWindow popupWindow) {
    	Rect rect = getRectForPopupWindow();
    	
        try {
    		popupWindow.update(rect.left, rect.top, rect.width(), rect.height());    		
        }
        catch (Throwable t) {
        	Log.i(TAG, "Exception", t);
        }
        
        return rect;
    }

    public static Rect getRectForPopupWindow() {
    	Rect rect;
    	
        try {
    		// In immersive fullscreen the popup covers the app size from the origin.
    		if (isImmersiveModeSupported() && SFLApp.isFullscreenImmersive()) {
    			rect = new Rect(0, 0, SFLApp.getWidth(), SFLApp.getHeight());
    		}
    		else {
    			DisplayMetrics dm = getDisplayMetrics();
    			// Otherwise the rectangle is the app size placed in the bottom-right of the
    			// display. The left and top edges absorb whatever system bars take up.
    			rect = new Rect(dm.widthPixels - SFLApp.getWidth(), dm.heightPixels - SFLApp.getHeight(), dm.widthPixels, dm.heightPixels);
    		}
        }
        catch (Throwable t) {
        	rect = new Rect(0, 0, SFLApp.getWidth(), SFLApp.getHeight());
        	Log.i(TAG, "Exception", t);
        }
        
        return rect;
    }

    public static boolean isImmersiveModeSupported() {
    	return Build.VERSION.SDK_INT >= IMMERSIVE_MODE_MIN_API_LEVEL;
    }
    
    public static boolean isImmersiveModeNeeded(Context context) {
    	return isImmersiveModeSupported() && !isImmersiveModeAutomatic(context);
    }

    public static boolean isImmersiveModeNeeded() {
    	return isImmersiveModeNeeded(SFLApp.getContext());
    }

    public static boolean isImmersiveModeAutomatic(Context context) {
    	// Immersive mode counts as automatic when there is no on-screen navigation bar, or on the
    	// matched tablets below API 21.
    	return !Shared.isSoftwareNavigationBarPresent(context) ||
    			(isAmazonKindle() && Build.VERSION.SDK_INT < IMMERSIVE_MODE_KINDLE_NOT_AUTOMATIC_LEVEL);
    }
    
    public static boolean isImmersiveModeAutomatic() {
    	return isImmersiveModeAutomatic(SFLApp.getContext());
    }

    private static Boolean isSoftwareNavigationBarPresentCached = null;
    
	public static boolean isSoftwareNavigationBarPresent(Context context) {
        boolean result = false;
        
        if (isSoftwareNavigationBarPresentCached != null) {
        	result = isSoftwareNavigationBarPresentCached;
        }
        else if (Build.VERSION.SDK_INT >= 17) {
	        Point realResolution = new Point();
	        Point fakeResolution = new Point();
	        try {
		        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		        display.getSize(fakeResolution);
		        display.getRealSize(realResolution);
	        }
	        catch (Throwable t) {}
	        // The usable size is smaller than the real size when bars take up room. If the display
	        // calls throw, both points stay 0, and false is cached for good.
	        isSoftwareNavigationBarPresentCached = (fakeResolution.x < realResolution.x || fakeResolution.y < realResolution.y);
	        result = isSoftwareNavigationBarPresentCached;
        }
        
        return result;
    }

	private static Set<Activity> acitivitesRefreshingImmersiveMode = null;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setupImmersiveModeUiVisibilityChangeListener(final Activity activity) {
		if (isImmersiveModeNeeded()) {
			try {
				activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						refreshImmersiveMode(activity);
					}
				});
			}
			catch (Throwable t) {
				Log.i(TAG, "Exception", t);
			}
		}
	}
	
	/** Enables or disables fullscreen mode.  When immersive mode is needed and isImmersiveSticky is set, the system UI is
	 * also hidden using sticky immersive flags.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setFullscreenModeEnabled(Activity activity, boolean hideSystemUI, boolean isImmersiveSticky) {
		try {
			// The sticky immersive UI flags are used only when all three conditions hold.
			// Otherwise just the fullscreen window flag is toggled, and the UI flags are reset to
			// visible.
			if (hideSystemUI && isImmersiveModeNeeded() && isImmersiveSticky) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().getDecorView().setSystemUiVisibility(hideSystemUI ? IMMERSIVE_MODE_SYSTEM_UI_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
			}
			else {
				activity.getWindow().setFlags(hideSystemUI ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0, WindowManager.LayoutParams.FLAG_FULLSCREEN);				
				if (isImmersiveModeNeeded()) {
			  		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}
	}
	
	/**
	 * Synchronized, and it keeps a set of activities already being refreshed. The visibility
	 * listener fires again each time flags are applied, and without this guard every reapply would
	 * start another retry chain.
	 */
	public static synchronized void refreshImmersiveMode(Activity activity) {
		if (isImmersiveModeNeeded() && SFLApp.isFullscreenImmersive()) {
			if (acitivitesRefreshingImmersiveMode == null) {
				acitivitesRefreshingImmersiveMode = new HashSet<Activity>();
			}
			else if (acitivitesRefreshingImmersiveMode.contains(activity)) {
				// Avoid infinite loops
				return;
			}
			// The activity stays in the set until its retry chain ends, or until the app is
			// paused. Only then can a new refresh begin.
			acitivitesRefreshingImmersiveMode.add(activity);
			refreshImmersiveMode(activity, 0);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void refreshImmersiveMode(final Activity activity, final int retriesCount) {
        try {
	        if (SFLApp.getContext() == null || SFLApp.isPaused()) {
	        	// May have navigated away...
				acitivitesRefreshingImmersiveMode.remove(activity);
	        	return;
	        }
	        
			setFullscreenModeEnabled(activity, true, true);

			// Reapply immersive mode a few more times with a delay in between, then stop.
			if (retriesCount >= IMMERSIVE_RETRY_TIMES) {
				acitivitesRefreshingImmersiveMode.remove(activity);
			}
			else {
				activity.getWindow().getDecorView().postDelayed(new Runnable() {
					public void run() {
						refreshImmersiveMode(activity, retriesCount+1);
					}
				}, IMMERSIVE_RETRY_DELAY);
			}
        }
        catch (Throwable t) {
			Log.i(TAG, "Exception", t);
        }
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void showDialog(Dialog dialog) {
		try {
			// Fullscreen handling applies only when immersive mode is in use, or when the app is
			// fullscreen and bars hide on their own. Any other case shows the dialog as is.
			if (isImmersiveModeSupported() && 
					(SFLApp.isFullscreenImmersive() || (SFLApp.isFullscreen() && isImmersiveModeAutomatic()))) {
				boolean dontFlip = isImmersiveModeAutomatic();
				// When immersive mode is not automatic, the dialog window is shown while
				// FLAG_NOT_FOCUSABLE is set. The immersive UI flags are copied onto it, and
				// focusability is restored after show().
				dialog.getWindow().setFlags(
						dontFlip? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
								dontFlip? WindowManager.LayoutParams.FLAG_FULLSCREEN: WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);	
				dialog.show();
				if (!isImmersiveModeAutomatic()) {
			  		dialog.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_MODE_SYSTEM_UI_FLAGS);
				}
				// This clear has to come after show() and after the UI flags are set, or the
				// dialog cannot take input.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			else {
				dialog.show();
			}
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}
	}
	
	/** Get a map of the parameters passed into a URL, and what their values are.
	 * 
	 * @param intent The intent we used to launch an activity with, expecting URL parameters
	 * @return A map of the parameter names (key) with their corresponding values
	 */
	public static Map<String, String> getLaunchIntentParameters(Intent intent) {		
		Map<String, String> parameters = new HashMap<String, String>();
		try {
	        Uri uri = intent.getData();
	        if (uri != null) {
				Set<String> parameterNames = getQueryParameterNames(uri);
				for (String name : parameterNames) {
					String value = uri.getQueryParameter(name);
					if (value != null) {
						parameters.put(name, value);
					}
				}
			}
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}

		return parameters;
	}

	public static Set<String> getQueryParameterNames(Uri uri) {
		Set<String> query = new LinkedHashSet<String>();
		
		try {
	        if (!uri.isOpaque()) {
				String encodedQuery = uri.getEncodedQuery();
				if (encodedQuery != null) {
					int start = 0;
					// The query is split on '&' by hand, and each name is decoded. The
					// LinkedHashSet keeps first-seen order and drops repeated names.
					do {
						int next = encodedQuery.indexOf('&', start);
						int end = (next == -1) ? encodedQuery.length() : next;
						int separator = encodedQuery.indexOf('=', start);
						// An '=' found past the current '&' belongs to a later pair, so the name
						// runs to the end of the pair. For "a=1&b&c=3" this yields "a", "b", "c".
						if (separator > end || separator == -1) {
							separator = end;
						}
						String name = encodedQuery.substring(start, separator);
						query.add(Uri.decode(name));
						// Step past the '&'. At the last pair, end equals the query length, so
						// start goes past it and the loop ends.
						start = end + 1;
					} while (start < encodedQuery.length());
				}
			}
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}
		return query;
	}
	
	public static int stringToInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		}
		catch (Throwable t) {
			return defaultValue;
		}
	}

	public static long stringToLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s);
		}
		catch (Throwable t) {
			return defaultValue;
		}
	}

	public static float stringToFloat(String s, float defaultValue) {
		try {
			return Float.parseFloat(s);
		}
		catch (Throwable t) {
			return defaultValue;
		}
	}
	
	public static boolean isPlayStorePresent(Context context) {
		String url = "market://details?id=" + context.getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return isCallable(context, marketIntent);
	}

	public static boolean isCallable(Context context, Intent intent) {
		boolean isCallable = false;
		try {
			PackageManager manager = context.getPackageManager();
			List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// A non-empty list means at least one activity can handle the intent. It is not an
			// indication that any activity was started.
			if (list.size() > 0) {
				isCallable = true;
			}
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
		}
		return isCallable;
	}
	
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
			return false;
		}
	}

	/** Launches an app that is installed on the device
	 * 
	 * @param context The context to start the app from
	 * @param packageName The package name of the activity that will launch
	 * @return True if we could launch the intent
	 */
	public static boolean launchApp(Context context, String packageName) {
		try {
			Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// A missing launch intent is null here. The exception is caught, so false means the
			// app could not be started.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
			return true;
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
			return false;
		}
	}
		
	/** Opens the App Store (or Amazon Store for Kindle) to the page that contains the app for the given packageName.
	 * 
	 * @param context The context of the app doing this (used to launch the intent)
	 * @param packageName A String representation of the package name for the page to visit
	 * @param isAmazonDevice True if we're trying to open the Amazon App Store, false if we're trying to open the Google Play Store
	 */
	public static void launchAppStorePage(Context context, String packageName, boolean isAmazonDevice) {
		try {
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse((isAmazonDevice ? "http://www.amazon.com/gp/mas/dl/android?p=" : "market://details?id=") + packageName));
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(intent);
		}
    	catch (Throwable t) {
			Log.i(TAG, "Exception", t);
    	}
	}
	
	/** Fills the advertising ID into the Kochava URL, then requests that URL in a background thread. */
	public static void triggerKochavaLink(final String advertisingID, final String kochavaURL) {
        Thread kochavaThread = new Thread(new Runnable () {
	    	public void run() {
	    		try {
		    		String advID = advertisingID != null ? advertisingID: "0";

		    		String urlWithAdvertisingID;
		    		
		    		// The URL must hold one %s to receive the ID. A null ID is sent as "0".
		    		if (kochavaURL.contains("%s")) {
		    			urlWithAdvertisingID = String.format(kochavaURL, advID);
		    		}
		    		else {
		    			Log.e(TAG, "triggerKochavaLink() Error: No %s present in Kochava URL (attempting to rectify)");
		    			Log.e(TAG, "triggerKochavaLink() URL = " + kochavaURL);
		    			// A fallback for URLs that carry a literal placeholder pair instead of %s.
		    			// If neither form is present, the URL is requested unchanged.
		    			String kochavaGuidKey = "device_id=device_id";
		    			if (kochavaURL.contains(kochavaGuidKey)) {
		    				urlWithAdvertisingID = String.format(kochavaURL.replace(kochavaGuidKey, "device_id=%s"), advID);
		    			}
		    			else {
		    				urlWithAdvertisingID = kochavaURL;
		    			}
		    		}
		    		
		    		HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlWithAdvertisingID).openConnection();
	 	    		// Opening the input stream is what sends the request. The response body is
	 	    		// never read.
	 	    		urlConnection.getInputStream();
					urlConnection.disconnect();
				} catch (Throwable t) {
					Log.i(TAG, "Exception", t);
				}
	    	}
		});
        kochavaThread.start();
	}
	
	public static Integer getIntFromObject(Object o) {
		Integer i = null;
		if (o != null) {
			try {
				// Tried in order: a direct Integer cast, then Long, then parsing toString(). A
				// Long is cut to its low 32 bits, and anything that fails every step gives null.
				i = (Integer) o;
			}
			catch (Throwable t) {
				try {
					i = (int) ((Long) o).longValue();
				}
				catch (Throwable t2) {
					try {
						i = Integer.parseInt(o.toString());
					}
					catch (Throwable t3) {}
				}
			}
		}
		return i;
	}
	
	public static int getIntFromObject(Object o, int defaultIntValue) {
		Integer i = getIntFromObject(o);
		return i != null ? i : defaultIntValue;
	}
	
	public static Float getFloatFromObject(Object o) {
		Float f = null;
		if (o != null) {
			try {
				// Tried in order: Float, then Double narrowed to float, then parsing toString().
				// It gives null only when all three fail.
				f = (Float) o;
			}
			catch (Throwable t) {
				try {
					f = (float) ((Double) o).doubleValue();
				}
				catch (Throwable t2) {
					try {
						f = Float.parseFloat(o.toString());
					}
					catch (Throwable t3) {}
				}
			}
		}
		return f;
	}
	
	public static Float getFloatFromObject(Object o, float defaultFloatValue) {
		Float f = getFloatFromObject(o);
		return f != null ? f : defaultFloatValue;
	}
	
	public static Boolean getBoolFromObject(Object o) {
		Boolean bool = null;
		if (o != null) {
			try {
				bool = (Boolean) o;
			}
			catch (Throwable t) {
				try {
					// parseBoolean is true only for "true", ignoring case. Any other non-null
					// object gives false, not null.
					bool = Boolean.parseBoolean(o.toString());
				}
				catch (Throwable t2) {}
			}
		}
		return bool;
	}

	public static boolean getBoolFromObject(Object o, boolean defaultBooleanValue) {
		Boolean b = getBoolFromObject(o);
		return b != null ? b : defaultBooleanValue;
	}
	
	public static Map<String, Object> getMapFromJSONObject(JSONObject jsonObject) {
		Map<String, Object> mapObject = new HashMap<String, Object>();
		try {
			Iterator<?> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object o = jsonObject.get(key);
				// JSONObject.NULL is stored as a real null. Nested objects and arrays are kept as
				// JSON types, not converted.
				mapObject.put(key, o == JSONObject.NULL ? null : o);
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return mapObject;
	}
	public static Handler post(Runnable runnable) {
		return postDelayed(runnable, 0);
	}
	
	public static Handler postDelayed(Runnable runnable, int delayMillis) {
		Handler handler = null;
		try {
			// Always posts to the main thread's looper, whatever thread calls this. The returned
			// handler can be used to remove the runnable.
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(runnable, delayMillis);
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
			handler = null;
		}
		return handler;
	}
	
	/** Converts the booleans into a single String by storing one byte per boolean and encoding those bytes as a Base64 string.
	 * 
	 * @param booleans The array of booleans which will be converted into a String equivalent
	 * @return The String representation of the data in booleans
	 */
	protected String encodeBooleanArrayInBase64String(boolean[] booleans) {
		String base64Encoding = null;
		try {
			byte[] bytes = new byte[booleans.length];
			
			for (int i=0; i<booleans.length; i++) {
				// One byte per boolean, so n booleans encode as n bytes, or about 4n/3 Base64
				// characters. Base64.DEFAULT can insert line breaks in long output.
				bytes[i] = (byte) (booleans[i] ? 1 : 0);
			}
			
			base64Encoding = Base64.encodeToString(bytes, Base64.DEFAULT);
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return base64Encoding;
	}
	
	/** This perfectly reverses encodeBooleanArrayInBase64String, it is provided as a way to reverse the encoding of booleans in an encoded Base64 string used as an argument
	 * 
	 * @param base64Encoding The String which should store an encoded version of booleans (presumably created by encodeBooleanArrayInBase64String)
	 * @return The boolean[] that base64Encoding represents
	 */
	protected boolean[] decodeBooleanArrayFromBase64String(String base64Encoding) {
		boolean[] booleans = null;
		try {
			byte[] bytes = Base64.decode(base64Encoding, Base64.DEFAULT);
			booleans = new boolean[bytes.length];
			for (int i=0; i<booleans.length; i++) {
				// Any non-zero byte reads back as true. Bad Base64 gives null, not an empty array.
				booleans[i] = (bytes[i] != 0);
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
			booleans = null;
		}
		return booleans;
	}

	/** Uses reflection to try and get the value of the named field (could be private, protected, or public).
	 * 
	 */
	public static Object getReflectionFieldValue(Object object, String fieldName) {
		Object fieldValue;
		try {
			// getDeclaredField only looks at the object's own class, not its superclasses. A field
			// declared in a parent gives null.
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			fieldValue = field.get(object);
		}
		catch (Throwable t) {
			Log.i(TAG, "Exception", t);
			fieldValue = null;
		}
		return fieldValue;
	}

	public static boolean shouldPopupWindowClippingBeEnabled() {
		// Popup clipping is needed only on the matched tablets below API 18.
		return isAmazonKindle() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static String byteToHexString(byte b) {
		// For a negative byte, %02x formats it as unsigned, so (byte)-1 gives "ff". Each byte
		// always yields exactly two characters.
		return String.format("%02x", b);
	}
	
	public static String MD5(String textToHash) {
		StringBuilder hexHashBuild = new StringBuilder(32);
        
		try {
			byte[] bytes = textToHash.getBytes("UTF-8");
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        bytes = md.digest(bytes);
	        
	        for (byte b : bytes) {
	        	hexHashBuild.append(byteToHexString(b));
	        }
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
        
        // Gives 32 lowercase hex characters, or an empty string if hashing failed.
        return hexHashBuild.toString();
	}

	public static void httpPostRequest(final String targetUrl, final Map<String, String> parameters) {
		// The default connect and read timeouts are 15 seconds each.
		httpPostRequest(targetUrl, parameters, 15000, 15000);
	}

	public static void httpPostRequest(final String targetUrl, final Map<String, String> parameters, final int connectTimeoutMillis, final int readTimeoutMillis) {
        (new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(targetUrl).openConnection();
		            // Asking for output turns the connection into a POST. The body is the
		            // form-encoded parameters in UTF-8.
		            urlConnection.setDoOutput(true);
		            urlConnection.setDoInput(true);
		            urlConnection.setConnectTimeout(connectTimeoutMillis);
		            urlConnection.setReadTimeout(readTimeoutMillis);
		            OutputStream outputStream = urlConnection.getOutputStream();
					outputStream.write(getURLEncodedParameters(parameters).getBytes("UTF-8"));
					// Reading the input stream completes the request. The call returns at once,
					// and failures are only logged on the background thread.
					urlConnection.getInputStream();
					urlConnection.disconnect();
				}
				catch (Throwable t) {
					Log.e(TAG, "Exception", t);
				}
			}
		})).start();
	}

	public static String getURLEncodedParameters(Map<String, String> parameters) {
		StringBuilder string = new StringBuilder();
		boolean firstEntry = true;
		try {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (!firstEntry) {
					string.append("&");
				}
				
	            // Keys and values are encoded as UTF-8 form data, for example "a b" becomes "a+b".
	            // A null value throws and ends the string early, and only the entries before it
	            // are kept.
	            string.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	            string.append("=");
	            string.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				firstEntry = false;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return string.toString();
	}

	/** Picks a random value in [0, 1) and returns the first index whose ratio is greater than or equal to it, so the ratios act as
	 * cumulative thresholds.  Returns ratios.length if no ratio matches, and 0 if ratios is null.
	 */
	public static int getRandomIndexFromRatios(float ratios[]) {
		// ratios are cumulative thresholds and should be ascending. For {0.2, 0.5, 1.0}, the
		// chances of indices 0, 1 and 2 are 20%, 30% and 50%. A last threshold below 1 leaves a
		// chance of getting ratios.length.
		int index = 0;
		if (ratios != null) {
			float distribution = (float) Math.random();
			for (index=0; index<ratios.length; index++) {
				if (distribution <= ratios[index]) {
					break;
				}
			}
		}
		return index;
	}
	
	/** Return the shared SharedPreferences, if SFLApp.getSharedPreferences() is null, an attempt to get it using any alive activity will occur.
	 */
	public static SharedPreferences getSharedPreferences() {
		SharedPreferences sharedPrefs = SFLApp.getSharedPreferences();
		if (sharedPrefs == null) {
			try {
				// This fallback needs some live activity. If there is none, null is returned.
				sharedPrefs = getAnyAliveActivity().getSharedPreferences(SFLApp.getSharedPreferencesName(), Context.MODE_PRIVATE);
			}
			catch (Throwable t) {
				Log.e(TAG, "Exception", t);
			}
		}
		return sharedPrefs;
	}
	
	public static Activity getAnyAliveActivity() {
		try {
			List<Activity> aliveActivities = SFLApp.getAllAliveActivities();
			if (aliveActivities != null && aliveActivities.size() > 0) {
				return aliveActivities.get(0);
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return null;
	}

	private static final String[] ROMAN_NUMERAL_HUNDREDS = new String[] {"", "C", "CC", "CCC", "CD", "D", "DC", "DCC", "DCCC", "CM"};
	private static final String[] ROMAN_NUMERAL_TENS = new String[] {"", "X", "XX", "XXX", "XL", "L", "LX", "LXX", "LXXX", "XC"};
	private static final String[] ROMAN_NUMERAL_ONES = new String[] {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};
	public static String intToRomanNumerals(int value) {
		String romanNumerals;
		// Values from 1 to 100000 are accepted. Thousands are written as repeated "M", so 5000 is
		// "MMMMM". Anything out of range gives "" and is logged.
		if (value < 1 || value > 100000) {
			romanNumerals = "";
			Log.e(TAG, "Error: Shared.intToRomanNumerals() invalid value: " + value);
		}
		else {
			StringBuilder sb = new StringBuilder(8);
			while (value >= 1000) {
				sb.append("M");
				value -= 1000;
			}
			// After the thousands, value is below 1000, so every table index is 0 to 9. For 1994
			// this gives "M" + "CM" + "XC" + "IV".
			sb.append(ROMAN_NUMERAL_HUNDREDS[value/100]);
			value %= 100;
			sb.append(ROMAN_NUMERAL_TENS[value/10]);
			value %= 10;
			sb.append(ROMAN_NUMERAL_ONES[value]);
			romanNumerals = sb.toString();
		}
		return romanNumerals;
	}
	
	public static String getNumberString(int num) {
		String numStr;
		// Only 1 to 14 have localized words. Any other number is written as digits.
		switch (num) {
		case 1:
			numStr = SFLApp.Resource.STRING_NUMBER_ONE.getString();
			break;
		case 2:
			numStr = SFLApp.Resource.STRING_NUMBER_TWO.getString();
			break;
		case 3:
			numStr = SFLApp.Resource.STRING_NUMBER_THREE.getString();
			break;
		case 4:
			numStr = SFLApp.Resource.STRING_NUMBER_FOUR.getString();
			break;
		case 5:
			numStr = SFLApp.Resource.STRING_NUMBER_FIVE.getString();
			break;
		case 6:
			numStr = SFLApp.Resource.STRING_NUMBER_SIX.getString();
			break;
		case 7:
			numStr = SFLApp.Resource.STRING_NUMBER_SEVEN.getString();
			break;
		case 8:
			numStr = SFLApp.Resource.STRING_NUMBER_EIGHT.getString();
			break;
		case 9:
			numStr = SFLApp.Resource.STRING_NUMBER_NINE.getString();
			break;
		case 10:
			numStr = SFLApp.Resource.STRING_NUMBER_TEN.getString();
			break;
		case 11:
			numStr = SFLApp.Resource.STRING_NUMBER_ELEVEN.getString();
			break;
		case 12:
			numStr = SFLApp.Resource.STRING_NUMBER_TWELVE.getString();
			break;
		case 13:
			numStr = SFLApp.Resource.STRING_NUMBER_THIRTEEN.getString();
			break;
		case 14:
			numStr = SFLApp.Resource.STRING_NUMBER_FOURTEEN.getString();
			break;
		default:
			numStr = String.valueOf(num);
			break;
		}
		return numStr;
	}
	
	/** Returns the raw screen size.
	 * Only supports API 14 (ICE_CREAM_SANDWICH) and newer; otherwise falls back to the display metrics.
	 */
	public static Point getRawScreenSize(Activity currActivity) {
		Point rawSize;
		try {
			Display display = currActivity.getWindowManager().getDefaultDisplay();
			rawSize = new Point();  // Initialized to 0
			
			try {
				// API 17 and newer use getRealSize. API 14 to 16 call the raw size getters through
				// reflection.
				if (Build.VERSION.SDK_INT >= 17) {
					currActivity.getWindowManager().getDefaultDisplay().getRealSize(rawSize);
				}
				else if (Build.VERSION.SDK_INT >= 14) {
					// Using reflection because prior to api 14 getRawHeight/Width aren't available.
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					rawSize.x = (Integer) mGetRawW.invoke(display);
					rawSize.y = (Integer) mGetRawH.invoke(display);
				}
			}
			catch (Throwable t) {
				Log.e(TAG, "Exception", t);
			}
			
			// If either side is still 0, because of an old API or a failed call, the display
			// metrics are used instead.
			if (rawSize.x == 0 || rawSize.y == 0) {
				// The desired way didn't give us the screen size, fall back to the display metrics
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				rawSize.x = metrics.widthPixels;
				rawSize.y = metrics.heightPixels;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
			rawSize = new Point(0, 0);
		}
		return rawSize;
	}

	public static Rect getAbsParamsRect(View v) {
		Rect rect = new Rect();
		try {
			AbsoluteLayout.LayoutParams lps = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
			// The rectangle is built from the absolute x, y, width and height. If the params are
			// not AbsoluteLayout params, an empty rect is returned.
			rect.set(lps.x, lps.y, lps.x+lps.width, lps.y+lps.height);
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return rect;
	}

	public static void setAbsParams(View v, int x, int y, int w, int h) {
		if (v != null) {
			v.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
	}
	
	public static void setAbsParams(View v, Rect rect) {
		setAbsParams(v, rect.left, rect.top, rect.width(), rect.height());
	}
	
	public static void setAbsParams(View v, float x, float y, float w, float h) {
		setAbsParams(v, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
	}
	
	public static void setAbsParams(View v, RectF rect) {
		setAbsParams(v, rect.left, rect.top, rect.width(), rect.height());
	}

	public static void setAbsParamX(View v, int x) {
		try {
			// This changes the params in place without requesting layout. The caller must trigger
			// a relayout for the view to move.
			if (v != null && v.getLayoutParams() != null) {
				((AbsoluteLayout.LayoutParams) v.getLayoutParams()).x = x;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
	}
	
	public static void setAbsParamY(View v, int y) {
		try {
			if (v != null && v.getLayoutParams() != null) {
				((AbsoluteLayout.LayoutParams) v.getLayoutParams()).y = y;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
	}

	public static int getAbsParamX(View v) {
		try {
			if (v != null && v.getLayoutParams() != null) {
				return ((AbsoluteLayout.LayoutParams) v.getLayoutParams()).x;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return 0;
	}
	
	public static int getAbsParamY(View v) {
		try {
			if (v != null && v.getLayoutParams() != null) {
				return ((AbsoluteLayout.LayoutParams) v.getLayoutParams()).y;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return 0;
	}
	public static void offsetAbsLayoutRect(View v, int xOffset, int yOffset) {
		try {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
			// Like the setters, this changes the params in place without requesting layout.
			lp.x += xOffset;
			lp.y += yOffset;
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
	}

	public static void copyTextViewProperties(TextView fromView, TextView toView) {
		if (fromView != null && toView != null) {
			copyViewProperties(fromView, toView);

			toView.setText(fromView.getText());
			toView.setTextColor(fromView.getTextColors());
			toView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fromView.getTextSize());
			toView.setIncludeFontPadding(getIncludeFontPadding(fromView));
			toView.setPadding(fromView.getPaddingLeft(), fromView.getPaddingTop(), fromView.getPaddingRight(), fromView.getPaddingBottom());
			toView.setGravity(fromView.getGravity());
		}
	}
	
	public static void copyImageViewProperties(ImageView fromView, ImageView toView) {
		if (fromView != null && toView != null) {
			copyViewProperties(fromView, toView);

			toView.setScaleType(fromView.getScaleType());
			toView.setImageDrawable(fromView.getDrawable());
		}
	}

	public static void copyViewProperties(View fromView, View toView) {
		if (fromView != null && toView != null) {
			if (fromView.getLayoutParams() != null) {
				// The same LayoutParams object is shared, not copied, so later changes to one
				// view's params affect both.
				toView.setLayoutParams(fromView.getLayoutParams());
			}
			toView.setVisibility(fromView.getVisibility());
			toView.setTranslationX(fromView.getTranslationX());
			toView.setTranslationY(fromView.getTranslationY());
			toView.setScaleX(fromView.getScaleX());
			toView.setScaleY(fromView.getScaleY());
			toView.setRotation(fromView.getRotation());
		}
	}

	public static boolean getIncludeFontPadding(TextView v) {
		boolean returnValue;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			returnValue = v.getIncludeFontPadding();
		}
		else {
			// Before JELLY_BEAN there is no getter, so the field is read by reflection. If that
			// fails, the framework default of true is used.
			Boolean value = getBoolFromObject(getReflectionFieldValue(v, "mIncludePad"));
			returnValue = value != null ? value : true;
		}
		return returnValue;
	}

	public static boolean isNetworkAvailable() {
		boolean available = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) SFLApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				available = true;
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
		return available;
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (Throwable t) {
			Log.e(TAG, "Exception", t);
			packageInfo = null;
		}
		return packageInfo;
	}
	
    /**
     * A throttled click listener. All listeners built with the same groupParent share one
     * last-click time, so a click on any of them blocks the whole group for the set delay.
     */
    public abstract static class OnClickListenerGrouped implements View.OnClickListener {
		private static long DEFAULT_MILLIS_BEFORE_NEXT_CLICK_ALLOWED = 1000;
		private static Map<Object, Long>  millisBeforeNextClickAllowedMap;
		private static Map<Object, Long>  millisAtLastClickMap;
		private Object groupParent;
		
		/** Create a new click listener that will only be allowed to fire a click event so long as some time has elapsed since this was called for the specified parent.
		 * For example, if we created a single parent and passed that in as the groupParent of 3 separate click listeners, a user could click anyone of those views and so long as DEFAULT_MILLIS_BEFORE_NEXT_CLICK_ALLOWED had passed since
		 * the last click, any and all clicks on these views would be permitted.
		 * 
		 * This example shows a navigation bar item with 3 buttons, so long as the user waits DEFAULT_MILLIS_BEFORE_NEXT_CLICK_ALLOWED between button presses, no matter which button is pressed, each button press will be allowed.
		 * <pre> {@code
		 * private View rootView;
		 * rootView = view.findViewById(R.id.pro_club_navbar_bottom_rootview);
		 *
		 * private View myButton1;
		 * View btn = rootView.findViewById(R.id.pro_club_navbar_bottom_button_1);
		 * btn.setOnClickListener(new OnClickListenerGrouped(rootView) {
		 *     public void doOnClick(View v) {
		 *         // handle button click
		 *         myButton1 = v;
		 *     }
		 * });
		 *
		 * private View myButton2;
		 * btn = rootView.findViewById(R.id.pro_club_navbar_bottom_button_2);
		 * btn.setOnClickListener(new OnClickListenerGrouped(rootView) {
		 *     public void doOnClick(View v) {
		 *         // handle button click
		 *         myButton2 = v;
		 *     }
		 * });
		 *
		 * private View myButton3;
		 * btn = rootView.findViewById(R.id.pro_club_navbar_bottom_button_3);
		 * btn.setOnClickListener(new OnClickListenerGrouped(rootView) {
		 *     public void doOnClick(View v) {
		 *         // handle button click
		 *         myButton3 = v;
		 *     }
		 * });
		 * }</pre>
		 * 
		 * @param groupParent The parent of the group of views that we're applying this click listener to.  Only 1 is needed (the parent view), however any Object will do.
		 * 
		 */
		public OnClickListenerGrouped(Object groupParent) {
			this.groupParent = groupParent;
			
			// The maps are static and shared by every group for the life of the process. They hold
			// strong references to each groupParent and are not synchronized, so they are meant
			// for the UI thread.
			if (millisAtLastClickMap == null) {
				millisBeforeNextClickAllowedMap = new HashMap<Object, Long>();
				millisAtLastClickMap = new HashMap<Object, Long>();
			}

			// The first listener for a group sets the 1000 ms default. A delay set earlier through
			// setMillisBeforeNextClickAllowed is kept.
			if (!millisBeforeNextClickAllowedMap.containsKey(groupParent)) {
				millisBeforeNextClickAllowedMap.put(groupParent, DEFAULT_MILLIS_BEFORE_NEXT_CLICK_ALLOWED);
			}
		}
		
		/** Set the number of milliseconds between allowed clicks for the given group parent.
		 */
    	public static void setMillisBeforeNextClickAllowed(Object groupParent, long millisDelay) {
    		// The maps are created by the first constructor call. This must not be called before
    		// any OnClickListenerGrouped has been built.
    		millisBeforeNextClickAllowedMap.put(groupParent, millisDelay); 
    	}
    	
    	public void onClick(View v) {
			// uptimeMillis cannot be changed by wall-clock edits, so throttling is not affected by
			// clock changes.
			long currTime = SystemClock.uptimeMillis();
			// The first click in a group always passes. After that, a click passes once at least
			// the delay has passed, for example at 1000 ms exactly with the default.
			if (!millisAtLastClickMap.containsKey(groupParent) ||
				!millisBeforeNextClickAllowedMap.containsKey(groupParent) ||
				currTime - millisAtLastClickMap.get(groupParent) >= millisBeforeNextClickAllowedMap.get(groupParent)) {
				// The time is recorded only for clicks that pass, so clicks that were blocked do
				// not extend the wait.
				millisAtLastClickMap.put(groupParent, currTime);
				doOnClick(v);
			}
    	}
    	
    	public abstract void doOnClick(View v);
    }
	
	/** Helper method for getting the android_id string, returns null if an error occurs, or if no android id
	 * can be found.
	 */
	public static String getAndroidID(Context context) {
		String androidIdString;
        try {
            androidIdString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            Log.e(TAG, "Exception", t);
			androidIdString = null;
        }
        return androidIdString;
	}

    /**
     * Open an intent to the app store page for this app
     */
	public static void startRateAppIntent(Context context, boolean amazon) {
        try {
        	final String link = amazon ? 
        			"http://www.amazon.com/gp/mas/dl/android?p="  :
        			"market://details?id=";
        	
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
        catch (Throwable t) {
        	Log.e(TAG, "Exception", t);
        }
	}

	public static String normalizeLineEndingsToSlashN(String str){
		if(str == null){
			return "";
		}
		// "\r\n" has to be replaced before a lone "\r". The other order would turn each "\r\n"
		// into two newlines.
		return str.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void cancelAllAnimators(List<Animator> animatorsList) {
		if (animatorsList != null) {
			for (Animator animator : animatorsList) {
				try {
					if(animator.getListeners() != null) {
						// Listeners get onAnimationCancel called directly and are removed before
						// cancel(). They are not notified again, and they do not receive
						// onAnimationEnd.
						for (Animator.AnimatorListener listener : animator.getListeners()) {
							listener.onAnimationCancel(animator);
						}
					}

					animator.removeAllListeners();
					animator.cancel();
				}
				catch (Throwable t) {
					Log.e(TAG, "Exception", t);
				}
			}
		}
	}

	public static class AnimationListenerAdaptor implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static abstract class AnimatorListenerAdaptor implements Animator.AnimatorListener {
		@Override
		public void onAnimationStart(Animator animator) {

		}

		@Override
		public void onAnimationEnd(Animator animator) {

		}

		@Override
		public void onAnimationCancel(Animator animator) {

		}

		@Override
		public void onAnimationRepeat(Animator animator) {

		}
	}
}
