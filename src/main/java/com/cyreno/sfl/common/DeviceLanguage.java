/*
 * Reports which of the app's languages the default locale selects. Each check needs the locale's
 * language, and for the Chinese variants its country, to match, and the app to report that
 * language as supported; any exception counts as no match. isEnglishOrUnsupported caches its first
 * answer, so later locale changes are not seen.
 */
package com.cyreno.sfl.common;

import java.util.Locale;

public class DeviceLanguage {
   /**
    * Boxed so that null means not yet computed.
    */
   private static Boolean cachedIsEnglishOrUnsupported;

   public static boolean isEnglish() {
      return isLanguage(Locale.ENGLISH.getLanguage());
   }

   public static boolean isEnglishOrUnsupported() {
      if (cachedIsEnglishOrUnsupported == null) {
         // True when none of the nine other checks match, so also for locales outside that list.
         cachedIsEnglishOrUnsupported = !isSpanish() && !isFrench() && !isJapanese() && !isKorean() && !isChinese()
               && !isPortuguese() && !isItalian() && !isRussian() && !isGerman();
      }
      return cachedIsEnglishOrUnsupported;
   }

   public static boolean isFrench() {
      return isLanguage(Locale.FRENCH.getLanguage());
   }

   public static boolean isKorean() {
      return isLanguage(Locale.KOREAN.getLanguage());
   }

   public static boolean isJapanese() {
      return isLanguage(Locale.JAPANESE.getLanguage());
   }

   public static boolean isSpanish() {
      return isLanguage("es");
   }

   public static boolean isSimplifiedChinese() {
      // zh matches only with country CN or TW; zh with any other country counts as none of these.
      return isLanguage("zh", "CN");
   }

   public static boolean isTraditionalChinese() {
      return isLanguage("zh", "TW");
   }

   public static boolean isChinese() {
      return isSimplifiedChinese() || isTraditionalChinese();
   }

   public static boolean isPortuguese() {
      return isLanguage("pt");
   }

   public static boolean isItalian() {
      return isLanguage("it");
   }

   public static boolean isGerman() {
      return isLanguage("de");
   }

   public static boolean isRussian() {
      return isLanguage("ru");
   }

   private static boolean isLanguage(String language) {
      return isLanguage(language, null);
   }

   // Returns true if the current language matches the specified language and supported by game, false otherwise.
   private static boolean isLanguage(String language, String country) {
      try {
         boolean isLang = Locale.getDefault().getLanguage().equals(language);
         // A null country accepts any country.
         boolean isCountry = country == null || Locale.getDefault().getCountry().equals(country);
         boolean isSupported = SFLApp.isLanguageSupported(language, country);

         return isLang && isCountry && isSupported;
      }
      catch (Throwable e) {
         return false;
      }
   }

   public static boolean allowCrashes() {
      try {
         String country = Locale.getDefault().getCountry();

         // Returns false when either the ISO3 code is CHN or the two-letter code is CN, ignoring
         // case.
         if (!Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN") && !country.equalsIgnoreCase("CN")) {
            return true;
         }
         else {
            return false;
         }
      }
      catch (Throwable e) {}

      // Reached when a lookup throws, for example getISO3Country with no three-letter code.
      return true;
   }
}
