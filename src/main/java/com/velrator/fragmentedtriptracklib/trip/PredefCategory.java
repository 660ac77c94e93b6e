/*
 * Fixed set of trip categories, each tied to a display colour and a string resource.
 * findCategoryFromString maps stored names back to constants, with def as the fallback.
 */
package com.velrator.fragmentedtriptracklib.trip;

import android.graphics.Color;

import com.velrator.fragmentedtriptracklib.R;

/**
 * Contains Predefined category.
 * You should not use this class if you want to implement your own category
 *
 */
public enum PredefCategory {

   def(Color.LTGRAY, R.string.triptrack_category_default),
   red(Color.RED, R.string.triptrack_category_red),
   white(Color.WHITE, R.string.triptrack_category_white),
   black(Color.DKGRAY, R.string.triptrack_category_black),
   blue(Color.BLUE, R.string.triptrack_category_blue),
   green(Color.GREEN, R.string.triptrack_category_green),
   yellow(Color.YELLOW, R.string.triptrack_category_yellow)

   ;

   private int mColorCode;
   private int mStringRes;

   PredefCategory(int colorCode, int stringRes) {
      mColorCode = colorCode;
      mStringRes = stringRes;
   }

   public int getColorCode() {
      return mColorCode;
   }

   public int getStringRes() {
      return mStringRes;
   }

   /**
    * Matches the exact constant name, so "red" gives red. For "Red", an unknown name or null,
    * valueOf throws and the result falls back to def.
    */
   public static PredefCategory findCategoryFromString(String category) {
      PredefCategory cat;
      try {
         cat = valueOf(category);
      } catch (Exception e) {
         cat = def;
      }
      return cat;
   }
}
