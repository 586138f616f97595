/*
 * Names a drawable either by resource ID or by resource name, and a name with width sizes picks
 * the variant that best fits a requested width. Every getDrawable and getBitmap call goes through
 * getResourceID.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

// This class is intended to be a way to reference images that have multiple versions
// (such as for different widths).
public class MWImage {
   private int resourceID;
   private String resourceName;
   /**
    * Null means the name refers to a single, unsized resource.
    */
   private int[] widthSizes;

   private MWImage() {
      // hide the default constructor
   }

   public MWImage(int resourceID) {
      this.resourceID = resourceID;
   }

   public MWImage(String resourceName) {
      // The cast selects the varargs constructor with a null array.
      this(resourceName, (int[])null);
   }

   public MWImage(String resourceName, int... widthSizes) {
      this.resourceName = resourceName;
      this.widthSizes = widthSizes;
   }

   public int getResourceID() {
      return getResourceID(0);
   }

   public int getResourceID(int width) {
      int drawableID;
      if (widthSizes != null) {
         // A width of zero or less picks the last listed size, e.g. 53 for (26, 53).
         int w = width > 0 ? width : widthSizes[widthSizes.length - 1];
         drawableID = Shared.getDrawableIDBestForSize(SFLApp.getContext(), resourceName, widthSizes, w);
      }
      else {
         // When a name is set it takes precedence over resourceID.
         drawableID = resourceName != null ? Shared.getDrawableID(SFLApp.getContext(), resourceName) : resourceID;
      }
      return drawableID;
   }

   public Drawable getDrawable() {
      return getDrawable(0);
   }

   public Drawable getDrawable(int width) {
      return Shared.getDrawableFromID(SFLApp.getContext(), getResourceID(width));
   }

   public Bitmap getBitmap() {
      return getBitmap(0, 0);
   }

   public Bitmap getBitmap(int width) {
      // The width only selects the resource here; getBitmapFromDrawable receives 0, 0, unlike
      // getBitmap(width, height), which passes both values on.
      return Shared.getBitmapFromDrawable(getDrawable(width), 0, 0);
   }

   public Bitmap getBitmap(int width, int height) {
      return Shared.getBitmapFromID(getResourceID(width), width, height);
   }
}
