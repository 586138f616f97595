package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class contains methods that are used to manage assets required for Fancy Pants. Fancy Pants
 * uses different assets (bitmaps) used for rendering UI, based on the resolution of the device.
 * This class contains methods that determine the particular asset size that will be used on the device.
 * It also is used to retrieve bitmaps using SFL's naming convention for the assets.
 * 
 *
 */

public class SFLFancyPants
{
    private static final String TAG = "SFL.FancyPants";
    /**
     * A device moves up to a larger asset size once its width or height passes 25% of the way from
     * one reference resolution to the next.
     */
    private static final float ASSET_SIZE_CUTOFF_PERCENTAGE = .25f;
    //Position between the phone-wide and phone aspects at or below which a phone is considered phone-wide
    private static final float PHONE_WIDE_ASPECT_CUTOFF = .3f;

    /**
     * Caching is off unless a caller asks for it, so by default each call loads its drawable
     * again.
     */
    private static final boolean DEFAULT_CACHING_ENABLED = false;

    //Table to store references to already loaded drawable
    private static Map<String,Drawable> fancyPantsDrawableCacheMap = new HashMap<String,Drawable>();

    //Table to store references to already rendered nine-patches
    //key is the name of the resource + landscape or portrait + the desired width + height
    private static Map<String, Bitmap> ninePatchBitmapCacheMap = new HashMap<String, Bitmap>();

    private static final String TABLET_FLAG = "tab";
    private static final String PHONE_FLAG = "pho";
    /**
     * Orientation flag letters appear in resource names and cache keys, so changing them requires
     * renaming assets.
     */
    private static final String LANDSCAPE_ORIENTATION_FLAG = "l";
    private static final String PORTRAIT_ORIENTATION_FLAG = "p";
    private static final String ALL_ORIENTATION_FLAG = "a";

    /**
     * Debug overrides are applied only when SFLApp.isDebugOn(); null leaves the calculated value
     * unchanged.
     */
    private static final DeviceType DEBUG_FORCE_DEVICE_TYPE = null;
    private static final AssetSize DEBUG_FORCE_ASSET_SIZE = null;

    private static AssetSize deviceAssetSize = null;
    private static DeviceType deviceType = null;

    /**
     * Must run before any getDrawable call; until it does, deviceAssetSize is null and getDrawable
     * returns null.
     */
    public static void calcAssetSizeForDevice(int deviceWidth, int deviceHeight, boolean isTablet)
    {
        Log.i(TAG, "calcAssetSizeForDevice() deviceWidth = ["+ deviceWidth +"], deviceHeight = ["+deviceHeight+"], isTablet = ["+isTablet+"]");
        // Swaps the two values without a temporary so that width is always the shorter side.
        // Example: 1920x1080 becomes width 1080, height 1920.
        if(deviceWidth > deviceHeight)
        {
            deviceWidth += deviceHeight;
            deviceHeight = deviceWidth - deviceHeight;
            deviceWidth -= deviceHeight;
        }

        if(isTablet) deviceType = DeviceType.TABLET;
        else
        {
            // Unlerp maps 1.5 (PHONE_WIDE) to 0 and 16/9 (PHONE) to 1. Example: 1080x1920 has
            // aspect 1.777, giving about 1.0, so PHONE; 320x480 gives 0, so PHONE_WIDE.
            float deviceAspectRatio = (float)deviceHeight / (float)deviceWidth;
            float aspectDiff = Shared.unlerp(DeviceType.PHONE_WIDE.getDesiredAspect(), DeviceType.PHONE.getDesiredAspect(), deviceAspectRatio);
            deviceType = (aspectDiff <= PHONE_WIDE_ASPECT_CUTOFF)?DeviceType.PHONE_WIDE : DeviceType.PHONE;
        }

        // Scans from the largest size down and stops at the first one the device passes; if none
        // passes, index 0 (1x) is used.
        int currSizeIndex = AssetSize.values().length - 1;
        for(; currSizeIndex > 0; currSizeIndex--)
        {
            // Uses the tablet or phone reference table according to the device type set just
            // above, so the type must be decided first.
            Point higherRes = AssetSize.values()[currSizeIndex].getReferenceResolution(isDeviceTablet());
            Point lowerRes = AssetSize.values()[currSizeIndex - 1].getReferenceResolution(isDeviceTablet());
            // Phone example: width 1080 between 750 and 1080 gives 1.0, which is over 0.25, so 3x
            // is chosen. Width 800 gives about 0.15, and height 1280 gives about -0.09, so the
            // check falls through to 2x.
            float currWidthPercent = Shared.unlerp(lowerRes.x, higherRes.x, deviceWidth);
            float currHeightPercent = Shared.unlerp(lowerRes.y, higherRes.y, deviceHeight);
            if((currWidthPercent > ASSET_SIZE_CUTOFF_PERCENTAGE) || (currHeightPercent > ASSET_SIZE_CUTOFF_PERCENTAGE))
            {
                break;
            }
        }
        deviceAssetSize = AssetSize.values()[currSizeIndex];

        Log.i(TAG, "calcAssetSizeForDevice() set device type to " +deviceType);
        Log.i(TAG, "calcAssetSizeForDevice() set asset size to " +deviceAssetSize);
        if(SFLApp.isDebugOn())
        {
            if(DEBUG_FORCE_DEVICE_TYPE != null) deviceType = DEBUG_FORCE_DEVICE_TYPE;
            if(DEBUG_FORCE_ASSET_SIZE != null) deviceAssetSize = DEBUG_FORCE_ASSET_SIZE;
        }
    }

    public static AssetSize getDeviceAssetSize()
    {
        return deviceAssetSize;
    }

    public static boolean isDevicePhone()
    {
        // Both phone variants count as phones; the result is false before calcAssetSizeForDevice
        // runs.
        return (deviceType == DeviceType.PHONE || deviceType == DeviceType.PHONE_WIDE);
    }

    public static boolean isDeviceTablet()
    {
        return deviceType == DeviceType.TABLET;
    }

    public static DeviceType getDeviceType()
    {
        return deviceType;
    }
    /**
     * Looks up a drawable by name using SFL's asset naming conventions. The method appends the device,
     * orientation and size suffixes to the name and returns the best matching resource.
     */
    public static Drawable getDrawable(String filename, boolean isPortrait)
    {
        return getDrawable(filename, isPortrait, DEFAULT_CACHING_ENABLED);
    }
    public static Drawable getDrawable(String filename, boolean isPortrait, boolean cachingEnabled)
    {
        return getDrawable(filename, isPortrait, -1, -1, cachingEnabled);
    }
    /**
     * Looks up a drawable by name for a view. If the view has layout parameters, their width and height are
     * used to render the drawable.
     */
    public static Drawable getDrawable(String filename, boolean isPortrait, View view)
    {
        return getDrawable(filename, isPortrait, view, DEFAULT_CACHING_ENABLED);
    }
    public static Drawable getDrawable(String filename, boolean isPortrait, View view, boolean cachingEnabled)
    {
        Drawable drawable;
        // Throws if view is null. Layout sizes may be MATCH_PARENT or WRAP_CONTENT (negative
        // values), which skip nine-patch rendering further on.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null)
        {
            drawable = getDrawable(filename, isPortrait, cachingEnabled);
        }
        else
        {
            drawable = getDrawable(filename, isPortrait, layoutParams.width, layoutParams.height, cachingEnabled);
        }
        return drawable;
    }
    /**
     * Looks up a drawable by name together with the dimensions of the object that is to be drawn. A nine-patch
     * is rendered into a bitmap of the requested width and height; other drawables are not resized.
     */

    public static Drawable getDrawable(String filename, boolean isPortrait, int drawableWidth, int drawableHeight)
    {
        return getDrawable(filename, isPortrait, drawableWidth, drawableHeight, DEFAULT_CACHING_ENABLED);
    }
    public static Drawable getDrawable(String filename, boolean isPortrait, int drawableWidth, int drawableHeight, boolean cachingEnabled)
    {
        final Drawable drawable;
        if(getDeviceAssetSize() == null)
        {
            Log.e(TAG, "getFancyPantsDrawable() Error: calcAssetSizeForDevice() needs to be called before this method");
            drawable = null;
        }
        else if (filename == null) drawable = null;
        else
        {
            // Resource names are lower case, so the lookup uses Locale.US to avoid locale-specific
            // case rules.
            final String lowerCaseFilename = filename.toLowerCase(Locale.US);
            Drawable localDrawable = null;
            final List<String> drawableNameList = getDrawableNames(lowerCaseFilename, isPortrait);

            //check the cache first, then fall back to loading the resources
            if(cachingEnabled)
            {
                for(String possibleDrawableName : drawableNameList)
                {
                    // Takes the first cached candidate in preference order, even if a
                    // better-ranked candidate exists but was never cached.
                    localDrawable = fancyPantsDrawableCacheMap.get(possibleDrawableName);
                    if(localDrawable != null)
                    {
                        break;
                    }
                }
            }

            if (localDrawable == null)
            {
                for (String resourceName : drawableNameList)
                {
                    localDrawable = Shared.getDrawableFromResourceName(SFLApp.getContext(), resourceName);
                    if (localDrawable != null)
                    {
                        // Cached under the resolved resource name, so a later lookup with a
                        // different orientation can reuse it when that name is also among its
                        // candidates.
                        if(cachingEnabled) fancyPantsDrawableCacheMap.put(resourceName, localDrawable);
                        break;
                    }
                }
            }
            if (localDrawable == null)
            {
                drawable = null;
                Log.e(TAG, "getFancyPantsDrawable() Error: drawable is null for drawable: " + lowerCaseFilename + ", portrait = " + isPortrait);
            }

            else if ((localDrawable instanceof NinePatchDrawable) && (drawableWidth > 0) && (drawableHeight > 0))
            {
                String drawableNamePortraitOrientation = null;
                // The nine-patch cache key uses the base name plus orientation, not the resolved
                // resource name; with caching off the key is null and nothing is cached.
                if(cachingEnabled) drawableNamePortraitOrientation = lowerCaseFilename + (isPortrait?PORTRAIT_ORIENTATION_FLAG : LANDSCAPE_ORIENTATION_FLAG);
                // Each call wraps the result in a new BitmapDrawable, even when the bitmap came
                // from the cache.
                drawable = new BitmapDrawable(renderNinePatchToBitmap((NinePatchDrawable) localDrawable, drawableNamePortraitOrientation, drawableWidth, drawableHeight));
            }
            else
            {
                drawable = localDrawable;
            }
        }
        return drawable;
    }

    /**
     * Builds the list of candidate resource names for the given name, starting with the device's asset size
     */
    private static List<String> getDrawableNames(String filenameArg, boolean isPortraitArg)
    {
        // Capacity sized for the phone case of two names per size; tablets add four per size and
        // the list grows as needed.
        List<String> localDrawableNameList = new ArrayList<String>(AssetSize.values().length * 2);

        // Name pattern: base + "tab" or "pho" + "_" + orientation letter + "_" + size. Example:
        // "btn" on a phone in portrait at 2x gives "btnpho_a_2x", then "btnpho_p_2x".
        String lookForAllOrient = String.format(Locale.US, "%s%s_%s_", filenameArg, isDeviceTablet()?TABLET_FLAG:PHONE_FLAG, ALL_ORIENTATION_FLAG);
        String lookForSpecificOrient = String.format(Locale.US, "%s%s_%s_", filenameArg, isDeviceTablet()?TABLET_FLAG:PHONE_FLAG, isPortraitArg?PORTRAIT_ORIENTATION_FLAG:LANDSCAPE_ORIENTATION_FLAG);

        for(int index = 0; index < AssetSize.values().length; index++)
        {
            //Deal with the next higher sizes first starting with the one we want
            int assetOrdinalIndex = getDeviceAssetSize().ordinal() + index;
            // Example with 2x chosen out of three sizes: index 0 gives 2x, 1 gives 3x, 2 wraps to
            // ordinal 2-(3-3)-1 = 1-... giving 1x. Order is 2x, 3x, 1x.
            if(assetOrdinalIndex >= AssetSize.values().length)
            {
                //Wrap around. Deal with the smaller ones, largest first
                assetOrdinalIndex = getDeviceAssetSize().ordinal() - (assetOrdinalIndex - AssetSize.values().length) - 1;
            }

            //first check for the all-orientation asset, then the orientation-specific one
            localDrawableNameList.add(lookForAllOrient + AssetSize.values()[assetOrdinalIndex]);
            localDrawableNameList.add(lookForSpecificOrient + AssetSize.values()[assetOrdinalIndex]);

            //if it's a tablet, then we also check the phone all-orientation and phone portrait assets
            if (isDeviceTablet())
            {
                // Tablets fall back to phone assets at the same size, but only the all-orientation
                // and portrait variants, never phone landscape.
                localDrawableNameList.add(String.format(Locale.US, "%s%s_%s_%s", filenameArg, PHONE_FLAG, ALL_ORIENTATION_FLAG, AssetSize.values()[assetOrdinalIndex]));
                localDrawableNameList.add(String.format(Locale.US, "%s%s_%s_%s", filenameArg, PHONE_FLAG, PORTRAIT_ORIENTATION_FLAG, AssetSize.values()[assetOrdinalIndex]));
            }
        }
        return localDrawableNameList;
    }


    public static Bitmap renderNinePatchToBitmap(NinePatchDrawable drawableArg, String keyArg, int desiredWidthArg, int desiredHeightArg)
    {
        Bitmap bitmap = null;
        if(drawableArg!=null && desiredWidthArg > 0 && desiredHeightArg > 0)
        {
            if(keyArg != null)
            {
                //change the key to include width and height of desired rendering
                keyArg = String.format(Locale.US, "%s,%d,%d", keyArg, desiredWidthArg, desiredHeightArg);
                bitmap = ninePatchBitmapCacheMap.get(keyArg);
                if(bitmap != null) return bitmap;
            }

            try
            {
                // If allocation fails, the error is logged and bitmap stays null; the render call
                // then returns immediately and the null is what gets returned.
                bitmap = Bitmap.createBitmap(desiredWidthArg, desiredHeightArg, Bitmap.Config.ARGB_8888);
            }catch (Throwable th){Log.e(TAG,"Exception",th);}
            renderNinePatchIntoBitmap(drawableArg, bitmap, desiredWidthArg, desiredHeightArg);
            if(keyArg != null)
            {
                // The cache holds strong references to every rendered bitmap and is never cleared
                // here.
                ninePatchBitmapCacheMap.put(keyArg, bitmap);
            }
        }
        return bitmap;
    }

    public static void renderNinePatchIntoBitmap(NinePatchDrawable drawableArg, Bitmap bitmapArg, int desiredWidthArg, int desiredHeightArg)
    {
        if(drawableArg==null || bitmapArg ==null || desiredWidthArg <= 0 || desiredHeightArg <= 0) return;

        //1. get the intrinsic width and height
        final int intrinsicWidth = drawableArg.getIntrinsicWidth();
        final int intrinsicHeight = drawableArg.getIntrinsicHeight();

        //2. get bitmap aspect ratio
        final float bitmapAspect = (float)desiredWidthArg / (float)desiredHeightArg;
        //3. stretch the drawable's width for landscape bitmaps, its height otherwise
        int renderToDrawableWidth = intrinsicWidth;
        int renderToDrawableHeight = intrinsicHeight;


        // Keeps the nine-patch's fixed edges at their intrinsic size along the short axis and
        // lengthens only the long axis. Example: a 40x40 intrinsic patch drawn into 200x100 gives
        // aspect 2, so it is laid out at 80x40 and then scaled 2.5 times.
        if(bitmapAspect > 1.0f)
        {
            renderToDrawableWidth = Math.round((float)intrinsicHeight * bitmapAspect);
        }
        else //it is portrait - also for square cases
        {
            renderToDrawableHeight = Math.round((float)intrinsicWidth / bitmapAspect);
        }

        try
        {
            Canvas canvas = new Canvas(bitmapArg);

                /*Don't mess up with the original width and height of the nine patch. We'll stretch the
                rendered asset to the desired bitmap*/
            Rect drawableOriginalBounds = drawableArg.copyBounds();
            drawableArg.setBounds(0, 0, renderToDrawableWidth, renderToDrawableHeight);

            // Scaling the canvas, rather than drawing at full size, keeps the nine-patch borders
            // proportional to the target size.
            canvas.scale(((float)desiredWidthArg)/((float)renderToDrawableWidth), ((float)desiredHeightArg)/((float)renderToDrawableHeight));
            drawableArg.setFilterBitmap(true);
            drawableArg.draw(canvas);

            drawableArg.setBounds(drawableOriginalBounds);
        }catch (Throwable th){Log.e(TAG,"Exception",th);}
    }

    public static Drawable getButtonDrawables(View view, final String imageName, final boolean isThisPortrait)
    {
        return getButtonDrawables(view, imageName, isThisPortrait, false);
    }
    public static Drawable getButtonDrawables(View view, final String imageName, final boolean isThisPortrait, boolean implementDisabledState)
    {
        // The drawable may be null; the resulting state list then has no states and draws nothing.
        return getButtonDrawables(getDrawable(imageName, isThisPortrait, view), implementDisabledState);
    }
    public static Drawable getButtonDrawables(final Drawable imageDrawable, boolean implementDisabledState)
    {
        return new ColorFilteringStateListDrawable(imageDrawable, implementDisabledState);
    }

    public enum DeviceType
    {
        /**
         * The labels in these trailing comments are swapped: getDesiredAspect gives PHONE 16:9 and
         * PHONE_WIDE 3:2.
         */
        PHONE,				//Widescreen phones ( aspect = 16:9)
        PHONE_WIDE,			//Non-widescreen phones ( aspect = 3:2)
        TABLET;				//Aspect = 4:3

        public float getDesiredAspect()
        {
            float f = 1f;
            switch(this)
            {
                case PHONE : f = (16f/9f);break;
                case PHONE_WIDE : f = 1.5f; break;
                case TABLET : f = 4f/3f;break;
            }
            return f;
        }
    }
    /**
     * The declaration order is used as ranking from smallest to largest; calcAssetSizeForDevice
     * and getDrawableNames depend on it.
     */
    private enum AssetSize
    {
        SIZE_1X,	// reference: phones 320 x 480 pixels, tablets 768 x 1024 pixels
        SIZE_2X,	// reference: phones 750 x 1334 pixels, tablets 1536 x 2048 pixels
        SIZE_3X;	// reference: phones 1080 x 1920 pixels, tablets 2304 x 3072 pixels

        Point getReferenceResolution(boolean isDeviceTablet)
        {
            Point returnPoint = new Point(0, 0);
            if(isDeviceTablet)
            {
                switch (this)
                {
                    case SIZE_1X: returnPoint = new Point(768, 1024);break;
                    case SIZE_2X: returnPoint =  new Point(1536, 2048);break;
                    case SIZE_3X: returnPoint =  new Point(2304, 3072);break;
                }
            }
            else //Phone
            {
                switch (this)
                {
                    case SIZE_1X: returnPoint =  new Point(320, 480);break;
                    case SIZE_2X: returnPoint =  new Point(750, 1334);break;
                    case SIZE_3X: returnPoint =  new Point(1080, 1920);break;
                }
            }
            return returnPoint;
        }
        @Override
        public String toString()
        {
            // These strings end each resource name, so they must match the suffixes of the asset
            // files.
            String returnString = "";
            switch (this)
            {
                case SIZE_1X: returnString = "1x";break;
                case SIZE_2X: returnString = "2x";break;
                case SIZE_3X: returnString = "3x";break;
            }
            return returnString;
        }
    }

    private static class ColorFilteringStateListDrawable extends StateListDrawable
    {
        private boolean allowDisabledState;
        private int selectionColor = Color.argb(64, 0, 0, 0);

        public ColorFilteringStateListDrawable(Drawable drawable, boolean implementDisabledState)
        {
            if(drawable != null)
            {
                // Mutates the drawable so that the color filters and alpha set here do not affect
                // other users of the same resource.
                drawable.mutate();
                allowDisabledState = implementDisabledState;
                if (implementDisabledState)
                {
                    // The disabled state is added first because a StateListDrawable uses the first
                    // matching state; the empty state at the end matches everything, so it must
                    // come last.
                    addState(new int[]{-android.R.attr.state_enabled}, drawable);
                }
                // Pressed and default states use the same image.
                addState(new int[]{android.R.attr.state_pressed}, drawable);
                addState(new int[]{}, drawable); // default state
            }
        }
        @Override
        protected boolean onStateChange(int[] states)
        {
            boolean stateEnabled = false;
            boolean statePressed = false;

            for (int state : states)
            {
                if (state == android.R.attr.state_enabled) stateEnabled = true;
                if (state == android.R.attr.state_pressed) statePressed = true;
            }

            // The non-short-circuit & gives the same result as && here, because both sides are
            // plain booleans.
            if (stateEnabled & statePressed)// if enabled and state_pressed
            {
                setColorFilter(selectionColor, PorterDuff.Mode.SRC_ATOP); // highlight the button
                setAlpha(255);
            }
            else if (!stateEnabled & allowDisabledState)// if disabled
            {
                // desaturate and fade the button
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                setColorFilter(filter);
                // Alpha 166 of 255 is about 65% opacity for the disabled look.
                setAlpha(166);
            }
            else
            {
                clearColorFilter();
                setAlpha(255);
            }

            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful()
        {
            // Always stateful, so the view delivers state changes and the filter is reapplied on
            // press and on enable or disable.
            return true;
        }
    }
}
